/*
 * Declares the workbook contract. Worksheets are counted, listed, looked up, created, copied and
 * removed by sheet name, calculation and merged-cell options are toggled, named ranges are
 * defined, and close returns the workbook as bytes.
 */
package com.pelvonia.asteria.excel;

import java.io.IOException;

public interface ExcelWorkbook
{
	byte[] close(String excelFormat, boolean calcReset, boolean onLine) throws IOException;

	int getWorksheetCount();
	ExcelWorksheet[] getWorksheets();
	ExcelWorksheet getWorksheet(String sheetName);
	ExcelWorksheet createWorksheet(String sheetName);
	ExcelWorksheet copyWorksheet(String srcSheetName, String newSheetName);
	boolean removeWorksheet(String sheetName);

	void setAutoCalculation(boolean auto);
	void setForceFormulaRecalculation(boolean force);
	void setRoundUpFormula(boolean round);
	void setMergedCellValueFromParent(boolean from);

	void createNamedRange(String name, String range);
	void calculateFormulas();
}
