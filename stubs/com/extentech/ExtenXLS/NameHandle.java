/*
 * Stand-in for com.extentech.ExtenXLS.NameHandle of ExtenXLS (Extentech), a commercial Excel
 * library that no public registry serves. Only the members the project calls are present; they
 * hand on to an Apache POI name.
 */
package com.extentech.ExtenXLS;

import com.extentech.formats.XLS.WorkSheetNotFoundException;

import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;

public class NameHandle {

	private final WorkBookHandle book;
	private final Name name;

	NameHandle(WorkBookHandle book, Name name) {
		this.book = book;
		this.name = name;
	}

	public void setName(String newName) {
		name.setNameName(newName);
	}

	/**
	 * The areas the name refers to, such as "Sheet1!$B$2:$B$5"; an area on no sheet of the
	 * workbook gives WorkSheetNotFoundException.
	 */
	public CellRange[] getCellRanges() {
		AreaReference[] areas = AreaReference.generateContiguous(book.wb.getSpreadsheetVersion(), name.getRefersToFormula());
		CellRange[] ranges = new CellRange[areas.length];
		for (int i = 0; i < areas.length; i++) {
			AreaReference a = areas[i];
			String sheetName = a.getFirstCell().getSheetName();
			Sheet sheet = sheetName == null ? null : book.wb.getSheet(sheetName);
			if (sheet == null) {
				throw new WorkSheetNotFoundException(String.valueOf(sheetName));
			}
			ranges[i] = new CellRange(new WorkSheetHandle(book, sheet), new CellRangeAddress(a.getFirstCell().getRow(),
					a.getLastCell().getRow(), a.getFirstCell().getCol(), a.getLastCell().getCol()));
		}
		return ranges;
	}
}
