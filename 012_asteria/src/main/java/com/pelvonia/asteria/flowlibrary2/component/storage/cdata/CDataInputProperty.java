/*
 * JDBC input property whose constructor only passes its name to JDBCInputProperty.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.cdata;

import com.pelvonia.asteria.flowlibrary2.component.storage.jdbc.JDBCInputProperty;

class CDataInputProperty extends JDBCInputProperty {

	public CDataInputProperty(String name) {
		super(name);
	}

}
