/*
 * Access to one sheet by position string: read, write and clear cell values, and read cell
 * attributes.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

public interface ExcelWorksheet {
	public String getSheetName();
	public Object getValue(String position);
	public boolean setValue(String position, Object val, ExcelCellAttributes setter);
	public boolean clearValue(String position);
	public ExcelCellAttributes getAttrbutes(String position, int selectparam);
}
