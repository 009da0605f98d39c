package com.pelvonia.asteria.util.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * Reads Oracle SYS.XMLTYPE columns as their XML text.
 */
public class OracleXMLTypeResolver extends UnknownTypeResolver {

	private static final OracleXMLTypeResolver _instance = new OracleXMLTypeResolver();

	public static OracleXMLTypeResolver getInstance() {
		return _instance;
	}

	private OracleXMLTypeResolver() {
	}

	/**
	 * Reads the column through JDBC's SQLXML; drivers that do not map XMLType to SQLXML are read
	 * as a string. A NULL column gives null.
	 */
	@Override
	public Object getObject(ResultSet rs, int idx) throws SQLException {
		SQLXML xml;
		try {
			xml = rs.getSQLXML(idx);
		} catch (SQLException | UnsupportedOperationException e) {
			return rs.getString(idx);
		}
		if (xml == null) {
			return null;
		}
		try {
			return xml.getString();
		} finally {
			xml.free();
		}
	}
}
