/*
 * Stand-in for com.extentech.ExtenXLS.WorkBookHandle of ExtenXLS (Extentech), a commercial Excel library that
 * no public registry serves. Only the members the project calls are present. Without the library
 * no workbook can be opened: the WorkBookHandle constructors throw WorkBookException, so no
 * handle of this class ever exists and its methods report that the library is absent.
 */
package com.extentech.ExtenXLS;

import com.extentech.formats.XLS.CellNotFoundException;
import com.extentech.formats.XLS.WorkBookException;
import com.extentech.formats.XLS.WorkSheetNotFoundException;

import java.io.OutputStream;

public class WorkBookHandle {

	public static final int ALLOWDUPES = 0;
	public static final int SHAREDUPES = 1;
	public static final int STRING_ENCODING_AUTO = 0;
	public static final int CALCULATE_ALWAYS = 0;
	public static final int CALCULATE_EXPLICIT = 1;

	static final String NOT_PRESENT = "ExtenXLS is not present";

	static IllegalStateException absent() {
		return new IllegalStateException(NOT_PRESENT);
	}

	public WorkBookHandle() {
		throw new WorkBookException(NOT_PRESENT, WorkBookException.LIBRARY_NOT_PRESENT);
	}

	public WorkBookHandle(byte[] bytes) {
		throw new WorkBookException(NOT_PRESENT, WorkBookException.LIBRARY_NOT_PRESENT);
	}

	public WorkSheetHandle[] getWorkSheets() { throw absent(); }
	public int getNumWorkSheets() { throw absent(); }
	public WorkSheetHandle getWorkSheet(String name) throws WorkSheetNotFoundException { throw absent(); }
	public WorkSheetHandle createWorkSheet(String name) { throw absent(); }
	public WorkSheetHandle copyWorkSheet(String from, String to) throws WorkSheetNotFoundException { throw absent(); }
	public void setDupeStringMode(int mode) { throw absent(); }
	public void setStringEncodingMode(int mode) { throw absent(); }
	public void setFormulaCalculationMode(int mode) { throw absent(); }
	public void calculateFormulas() { throw absent(); }
	public NameHandle createNamedRange(String name, String location) { throw absent(); }
	public NameHandle getNamedRange(String name) throws CellNotFoundException { throw absent(); }
	public byte[] getBytes() { throw absent(); }
	public void write(OutputStream out) { throw absent(); }
	public void writeXLSXBytes(OutputStream out) throws Exception { throw absent(); }
}
