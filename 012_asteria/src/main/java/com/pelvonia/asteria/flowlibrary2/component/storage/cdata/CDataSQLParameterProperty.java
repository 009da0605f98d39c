/*
 * JDBC SQL parameter property whose constructor only forwards its name to the parent.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.cdata;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCSQLParameterProperty;

class CDataSQLParameterProperty extends JDBCSQLParameterProperty {
	public CDataSQLParameterProperty(String name) {
		super(name);
	}	
}
