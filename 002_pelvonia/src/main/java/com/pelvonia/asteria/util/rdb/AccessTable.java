/*
 * Table subclass that stores long column values through setInt instead of a long setter.
 */
package com.pelvonia.asteria.util.rdb;

import java.sql.Connection;
import java.sql.SQLException;

class AccessTable extends Table {
	
	protected AccessTable(Connection con, String table) {
		super(con, table);
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.util.rdb.Table#setLong(java.lang.String, long)
	 */
	@Override
	public void setLong(String column, long value) throws SQLException {
		// The cast keeps only the low 32 bits, so 5000000000 becomes 705032704.
		setInt(column, (int) value);
	}
	
}
