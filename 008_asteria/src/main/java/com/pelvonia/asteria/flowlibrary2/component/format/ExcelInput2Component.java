/*
 * A variant of ExcelInputComponent that differs only in its component name, ExcelInput2, and in
 * returning 2 from getExcelUtilID.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowlibrary2.FlowException;

public class ExcelInput2Component extends ExcelInputComponent
{
	@Override
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	@Override
	protected int getExcelUtilID() throws FlowException {
		return 2;
	}

	public static final String COMPONENT_NAME = "ExcelInput2";
}
