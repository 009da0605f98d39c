/*
 * Placeholder ExcelUtil: initialize reports failure, both openWorkbook overloads return null,
 * parseColor returns null and terminate does nothing, so no workbook is produced through it.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.io.IOException;

public class ExcelUtilJNIWrapper extends ExcelUtil {
	
	private static int _threadCount = 0;

	@Override
	public boolean dateSupported() { return false;}

	@Override
	public boolean booleanSupported() {
		return true;
	}

	@Override
	public boolean initialize() {
		return false;
	}
	
	@Override
	public void terminate() {
	}

	@Override
	public ExcelWorkbook openWorkbook(byte[] in, boolean version2007) throws IOException {
		return null;
	}

	protected ExcelColor parseColor(String charColor) {
		return null;
	}

	@Override
	public ExcelWorkbook openWorkbook(String filePath, boolean version2007) {
		return null;
	}

}
