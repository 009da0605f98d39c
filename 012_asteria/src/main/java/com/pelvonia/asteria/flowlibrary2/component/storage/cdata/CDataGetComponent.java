/*
 * Adds the flowservice-cdata license string to the JDBC get component, plus a parameter class that
 * forwards its name.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.cdata;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCGetComponent;

public abstract class CDataGetComponent extends JDBCGetComponent {
	
	@Override
	public String getLicenseStr() {
		return "flowservice-cdata";
	}
	
	class CDataGetSQLParameter extends JDBCGetSQLParameter {
		CDataGetSQLParameter(String n) {
			super(n);
		}
	}
}
