/*
 * Callback reporting that a table on a named connection was selected or deselected.
 */
package com.pelvonia.tool.report.ui.panel;

public interface TableSelectListener {

	public void tableSelectChanged(String conName, String tablename, boolean bSelected);
}
