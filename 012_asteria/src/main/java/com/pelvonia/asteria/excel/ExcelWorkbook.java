/*
 * Backend-neutral workbook contract: sheet lookup, creation, copy and removal by name, calculation
 * switches, named ranges and formula calculation, ending with close, which takes a new password
 * and a recalculation flag.
 */
package com.pelvonia.asteria.excel;

import java.io.IOException;
import java.io.OutputStream;

public interface ExcelWorkbook {

	/**
	 * The close overloads differ only in where the result goes: one returns it as a byte array,
	 * the other writes it to the given stream.
	 */
	byte[] close(String newPassword, boolean bRequiredRecalculate, boolean bWithBinary) throws IOException;
	void close(String newPassword, boolean bRequiredRecalculate, boolean bWithBinary, OutputStream outputStream) throws IOException;

	int getWorksheetCount();
	ExcelWorksheet[] getWorksheets();
	String[] getWorksheetNames();
	boolean hasWorksheet(String sheetName);
	ExcelWorksheet getWorksheet(String sheetName);
	ExcelWorksheet createWorksheet(String sheetName);
	ExcelWorksheet copyWorksheet(String sheetName, String newSheetName);
	boolean removeWorksheet(String sheetName);

	void setAutoCalculation(boolean bAuto);
	void setForceFormulaRecalculation(boolean bRecalculate);
	void setRoundUpFormula(boolean bRoundUp);
	void setMergedCellValueFromParent(boolean bParent);

	void createNamedRange(String rangeName, String range);

	void calculateFormulas();

}
