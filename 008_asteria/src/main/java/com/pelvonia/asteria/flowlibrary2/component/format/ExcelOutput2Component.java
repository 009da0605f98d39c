package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowlibrary2.FlowException;

/**
 * Differs from ExcelOutput3Component only in the component name and the value returned by
 * getExcelUtilID.
 */
public class ExcelOutput2Component extends ExcelOutputComponent {
	/**
	 * コンポーネント名.
	 **/
	public static final String COMPONENT_NAME = "ExcelOutput2";

	//****************************************************************
	// method of Component

	/**
	 * コンポーネント固有の文字列を返します.<br>
	 * 主にログ出力用に使用したり、識別用文字列が必要な場合に使用します.<br>
	 * コンポーネント固有の識別文字列が必要ない場合はinstanceofや
	 * java.lang.Object#getClass()を使用した方がよいでしょう.<br>
	 * 
	 * @return コンポーネントを表す文字列.
	 **/
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	//****************************************************************
	// method of ExcelOutputComponent
	
	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowlibrary2.component.format.ExcelOutputComponent#getExcelUtilID()
	 */
	protected int getExcelUtilID() throws FlowException {
		// The base class uses this ID to choose its Excel handling. Changing it changes which
		// handling this component gets.
		return 2;
	}
}
