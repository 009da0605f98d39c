/*
 * Stand-in for com.extentech.ExtenXLS.CellRange of ExtenXLS (Extentech), a commercial Excel
 * library that no public registry serves. Only the members the project calls are present; the
 * range is an Apache POI CellRangeAddress on a sheet.
 */
package com.extentech.ExtenXLS;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

public class CellRange {

	private final WorkSheetHandle sheet;
	private final CellRangeAddress area;

	CellRange(WorkSheetHandle sheet, CellRangeAddress area) {
		this.sheet = sheet;
		this.area = area;
	}

	/**
	 * The cells of the range row by row, the top-left one first; cells not yet in the sheet are
	 * made blank.
	 */
	public CellHandle[] getCells() {
		CellHandle[] cells = new CellHandle[area.getNumberOfCells()];
		int i = 0;
		for (int r = area.getFirstRow(); r <= area.getLastRow(); r++) {
			Row row = sheet.sheet.getRow(r);
			if (row == null) {
				row = sheet.sheet.createRow(r);
			}
			for (int c = area.getFirstColumn(); c <= area.getLastColumn(); c++) {
				Cell cell = row.getCell(c);
				cells[i++] = new CellHandle(sheet, cell == null ? row.createCell(c) : cell);
			}
		}
		return cells;
	}

	public WorkSheetHandle getSheet() {
		return sheet;
	}
}
