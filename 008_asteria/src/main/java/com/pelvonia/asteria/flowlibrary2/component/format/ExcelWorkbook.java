/*
 * Operations on an open workbook: get, create or copy sheets, switch recalculation and rounding,
 * then close to write to a file, a byte array, or both.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.io.IOException;

public interface ExcelWorkbook {
	public byte[] close(String file, boolean isCheckedFile, boolean isCheckedBytes) throws IOException;
	public ExcelWorksheet getWorksheet(String worksheet);
	public ExcelWorksheet createWorksheet(String sheetName);
	public ExcelWorksheet copyWorksheet(String sourceSheetName, String newSheetName);
	public void setAutoCalculation(boolean enable);
	public void setRoundUpFormula(boolean enable);
}
