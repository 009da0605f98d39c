/*
 * Stand-in for com.extentech.ExtenXLS.WorkSheetHandle of ExtenXLS (Extentech), a commercial Excel
 * library that no public registry serves. Only the members the project calls are present; they
 * hand on to an Apache POI sheet.
 */
package com.extentech.ExtenXLS;

import com.extentech.formats.XLS.CellNotFoundException;
import com.extentech.formats.XLS.ColumnNotFoundException;
import com.extentech.formats.XLS.RowNotFoundException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

public class WorkSheetHandle {

	final WorkBookHandle book;
	final Sheet sheet;

	WorkSheetHandle(WorkBookHandle book, Sheet sheet) {
		this.book = book;
		this.sheet = sheet;
	}

	public String getSheetName() {
		return sheet.getSheetName();
	}

	/** The lowest zero-based column holding a cell, 0 on an empty sheet. */
	public int getFirstCol() {
		int first = -1;
		for (Row row : sheet) {
			if (row.getFirstCellNum() >= 0 && (first < 0 || row.getFirstCellNum() < first)) {
				first = row.getFirstCellNum();
			}
		}
		return Math.max(first, 0);
	}

	/** The highest zero-based column holding a cell, -1 on an empty sheet. */
	public int getLastCol() {
		int last = -1;
		for (Row row : sheet) {
			last = Math.max(last, row.getLastCellNum() - 1);
		}
		return last;
	}

	/** The rows up to the last one in use: the last row's zero-based index + 1. */
	public int getNumRows() {
		return sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
	}

	public void remove() {
		book.wb.removeSheetAt(book.wb.getSheetIndex(sheet));
		book.changed();
	}

	/** The cell at an address such as "B3" (a sheet name before '!' is passed over). */
	public CellHandle getCell(String address) throws CellNotFoundException {
		int[] rc = ExcelTools.getRowColFromString(address);
		return getCell(rc[0], rc[1]);
	}

	public CellHandle getCell(int row, int col) throws CellNotFoundException {
		Row r = sheet.getRow(row);
		Cell c = r == null ? null : r.getCell(col);
		if (c == null) {
			throw new CellNotFoundException(new CellReference(row, col).formatAsString());
		}
		return new CellHandle(this, c);
	}

	public void removeCell(String address) {
		try {
			getCell(address).remove(true);
		} catch (CellNotFoundException e) {
		}
	}

	/** Puts the value into the cell at row, col, making the cell if there is none. */
	public CellHandle add(Object value, int row, int col) {
		Row r = sheet.getRow(row);
		if (r == null) {
			r = sheet.createRow(row);
		}
		Cell c = r.getCell(col);
		CellHandle cell = new CellHandle(this, c == null ? r.createCell(col) : c);
		cell.setVal(value);
		return cell;
	}

	public CellHandle add(Object value, String address) {
		int[] rc = ExcelTools.getRowColFromString(address);
		return add(value, rc[0], rc[1]);
	}

	public CellHandle fastAdd(Object value, int row, int col, int formatId) {
		CellHandle cell = add(value, row, col);
		cell.setFormatId(formatId);
		return cell;
	}

	/**
	 * POI adds every cell the same way, so there is no faster mode to switch to.
	 */
	public void setFastCellAdds(boolean fast) {
	}

	/** Moves the rows from row on down by one, leaving row empty. */
	public void insertRow(int row) {
		if (row <= sheet.getLastRowNum() && sheet.getPhysicalNumberOfRows() > 0) {
			sheet.shiftRows(row, sheet.getLastRowNum(), 1);
			book.changed();
		}
	}

	/** Removes the row's cells and moves the rows below it up by one. */
	public void removeRow(int row) throws RowNotFoundException {
		Row r = sheet.getRow(row);
		if (r != null) {
			sheet.removeRow(r);
		}
		if (row < sheet.getLastRowNum()) {
			sheet.shiftRows(row + 1, sheet.getLastRowNum(), -1);
		}
		book.changed();
	}

	/** Moves the columns from col on right by one, leaving col empty. */
	public void insertCol(int col) {
		int last = getLastCol();
		if (col <= last) {
			sheet.shiftColumns(col, last, 1);
			book.changed();
		}
	}

	/** Removes the column's cells; with shiftLeft the columns right of it move left by one. */
	public void removeCol(String col, boolean shiftLeft) throws ColumnNotFoundException {
		int index = CellReference.convertColStringToIndex(col);
		for (Row row : sheet) {
			Cell c = row.getCell(index);
			if (c != null) {
				row.removeCell(c);
			}
		}
		int last = getLastCol();
		if (shiftLeft && index < last) {
			sheet.shiftColumns(index + 1, last, -1);
		}
		book.changed();
	}
}
