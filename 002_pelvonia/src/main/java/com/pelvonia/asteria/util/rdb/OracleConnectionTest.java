package com.pelvonia.asteria.util.rdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Checks an Oracle connection with a query on DUAL.
 */
public class OracleConnectionTest extends ConnectionTest {

	protected OracleConnectionTest(Connection con) {
		super(con);
	}

	/**
	 * True when the query returns its row. A broken connection throws SQLException.
	 */
	@Override
	public boolean test() throws SQLException {
		Statement st = _con.createStatement();
		try {
			ResultSet rs = st.executeQuery("select 1 from dual");
			try {
				return rs.next();
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}
}
