/*
 * Stand-in for com.extentech.ExtenXLS.NameHandle of ExtenXLS (Extentech), a commercial Excel library that
 * no public registry serves. Only the members the project calls are present. Without the library
 * no workbook can be opened: the WorkBookHandle constructors throw WorkBookException, so no
 * handle of this class ever exists and its methods report that the library is absent.
 */
package com.extentech.ExtenXLS;

public class NameHandle {

	private NameHandle() {
	}

	public void setName(String name) { throw WorkBookHandle.absent(); }
	public CellRange[] getCellRanges() { throw WorkBookHandle.absent(); }
}
