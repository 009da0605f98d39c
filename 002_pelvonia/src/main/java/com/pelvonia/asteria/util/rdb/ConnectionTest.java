/*
 * Picks a connection check by database product: getInstance returns an Oracle-specific subclass
 * when the product name starts with "Oracle", otherwise this base class, whose test always reports
 * success.
 */
package com.pelvonia.asteria.util.rdb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class ConnectionTest {

	protected Connection _con;
	
	public static ConnectionTest getInstance(Connection con) throws SQLException {
		DatabaseMetaData meta = con.getMetaData();
		String product = meta.getDatabaseProductName();
		
		if (product.startsWith("Oracle"))
			return new OracleConnectionTest(con);
		else
			return new ConnectionTest(con);
	}
	
	protected ConnectionTest(Connection con) {
		_con = con;
	}
		
	public Connection getConnection() {
		return _con;
	}
	
	public boolean test() throws SQLException {
		return true;
	}
}
