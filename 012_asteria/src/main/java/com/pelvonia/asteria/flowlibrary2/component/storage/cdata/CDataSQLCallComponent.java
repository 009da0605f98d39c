/*
 * Abstract JDBC SQL call component that reports the flowservice-cdata license string.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.cdata;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCSQLCallComponent;

public abstract class CDataSQLCallComponent extends JDBCSQLCallComponent {
	
	@Override
	public String getLicenseStr() {
		return "flowservice-cdata";
	}

}
