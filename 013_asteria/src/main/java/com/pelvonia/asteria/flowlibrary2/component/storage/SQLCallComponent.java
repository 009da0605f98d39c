/*
 * Exposes the inherited JDBC SQL call behavior under the component name SQLCall with the license
 * string plan-coreplus.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCSQLCallComponent;

/**
 * SQLコールコンポーネントクラス
 */
public class SQLCallComponent extends JDBCSQLCallComponent{
	/** コンポーネント名 */
	public static final String COMPONENT_NAME = "SQLCall";


	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr(){ return "plan-coreplus"; }
}
