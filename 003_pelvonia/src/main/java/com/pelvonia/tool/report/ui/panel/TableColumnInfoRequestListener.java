/*
 * Callback asking for one table's column details, for a named connection and target row.
 */
package com.pelvonia.tool.report.ui.panel;


public interface TableColumnInfoRequestListener {
	public void tableColumnInfoRequest(String conName, String tablename, int targetRow);
}
