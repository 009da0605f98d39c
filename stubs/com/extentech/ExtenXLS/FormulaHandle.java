/*
 * Stand-in for com.extentech.ExtenXLS.FormulaHandle of ExtenXLS (Extentech), a commercial Excel library that
 * no public registry serves. Only the members the project calls are present. Without the library
 * no workbook can be opened: the WorkBookHandle constructors throw WorkBookException, so no
 * handle of this class ever exists and its methods report that the library is absent.
 */
package com.extentech.ExtenXLS;

public class FormulaHandle {

	private FormulaHandle() {
	}

	public String getFormulaString() { throw WorkBookHandle.absent(); }
	public boolean evaluatesToString() { throw WorkBookHandle.absent(); }
}
