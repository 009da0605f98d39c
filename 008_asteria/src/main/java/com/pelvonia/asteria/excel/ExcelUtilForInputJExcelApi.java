/*
 * Changes the inherited JExcelApi adapter only by disabling drawings in the workbook settings it
 * creates.
 */
package com.pelvonia.asteria.excel;

import jxl.WorkbookSettings;

public class ExcelUtilForInputJExcelApi extends ExcelUtilJExcelApi {
	protected WorkbookSettings createWorkbookSettings() {
		WorkbookSettings ws = new WorkbookSettings();
		ws.setDrawingsDisabled(true);
		return ws;
	}
}
