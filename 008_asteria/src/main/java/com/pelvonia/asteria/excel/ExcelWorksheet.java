/*
 * Declares per-sheet access to values, to attributes selected by a mask, and to formatted text,
 * each addressed by a cell address string.
 */
package com.pelvonia.asteria.excel;

public interface ExcelWorksheet
{
	String getSheetName();

	Object getValue(String cellAddress);
	boolean setValue(String cellAddress, Object value, ExcelCellAttributes attr);
	boolean clearValue(String cellAddress);
	ExcelCellAttributes getAttrbutes(String cellAddress, int mask);

	String getFormattedValue(String cellAddress);
}
