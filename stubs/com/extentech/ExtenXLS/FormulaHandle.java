/*
 * Stand-in for com.extentech.ExtenXLS.FormulaHandle of ExtenXLS (Extentech), a commercial Excel
 * library that no public registry serves. Only the members the project calls are present; they
 * read the formula of an Apache POI cell.
 */
package com.extentech.ExtenXLS;

import org.apache.poi.ss.usermodel.CellType;

public class FormulaHandle {

	private final CellHandle cell;

	FormulaHandle(CellHandle cell) {
		this.cell = cell;
	}

	/** The formula with its leading "=", such as "=A1*2". */
	public String getFormulaString() {
		return "=" + cell.cell.getCellFormula();
	}

	/** Whether the formula's result is a text. */
	public boolean evaluatesToString() {
		cell.getVal();
		return cell.cell.getCachedFormulaResultType() == CellType.STRING;
	}
}
