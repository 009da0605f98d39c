package com.pelvonia.asteria.util.rdb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Maps vendor type names that drivers report as Types.OTHER to standard java.sql.Types codes.
 */
public class UnknownTypeResolver {
	/**
	 * resolve Types.OTHER for ResultSetMetaData.getColumnType()
	 * 
	 * @param con
	 *            Connection
	 * @param rMeta
	 *            ResultSetMetaData
	 * @param idx
	 *            Column Index (1origin)
	 * @return resolved java.sql.Types value, or Types.OTHER
	 */
	public static int resolveResultSetMetaData(Connection con, ResultSetMetaData rMeta, int idx) {
		try {
			String columnTypeName = rMeta.getColumnTypeName(idx);
			// Database-specific names are checked only when a connection is given. With a null
			// connection only the general names below apply.
			if (con != null) {
				DatabaseMetaData dbmeta = con.getMetaData();
				if (isDB2_9(dbmeta)) {
					if ("XML".equals(columnTypeName)) {
						return java.sql.Types.VARCHAR;
					}
				} else if (isNetezza(dbmeta)) {
					if ("BYTEINT".equals(columnTypeName)) {
						return java.sql.Types.SMALLINT;
					}
				}
			}

			if ("SYS.XMLTYPE".equals(columnTypeName)) {
				return java.sql.Types.VARCHAR;
			} else if ("DECFLOAT".equals(columnTypeName)) {
				return java.sql.Types.DECIMAL;
			} else if ("BINARY_DOUBLE".equals(columnTypeName)) {
				return java.sql.Types.DOUBLE;
			} else if ("BINARY_FLOAT".equals(columnTypeName)) {
				return java.sql.Types.FLOAT;
			}
			return java.sql.Types.OTHER;
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			return java.sql.Types.OTHER;
		}
	}

	/**
	 * resolve Types.OTHER for DatabaseMetaData.getColumns()
	 * 
	 * @param con
	 *            Connection
	 * @param dMeta
	 *            DatabaseMetaData
	 * @param rs
	 *            ResultSet
	 * @return resolved java.sql.Types value, or Types.OTHER
	 */
	public static int resolveDatabaseMetaDataGetColumns(Connection con, DatabaseMetaData dMeta, ResultSet rs) {
		try {
			// Column 6 of a DatabaseMetaData.getColumns() row is TYPE_NAME.
			String columnTypeName = rs.getString(6);
			if (con != null) {
				DatabaseMetaData dbmeta = con.getMetaData();
				if (isDB2_9(dbmeta)) {
					if ("XML".equals(columnTypeName)) {
						return java.sql.Types.VARCHAR;
					}
				} else if (isNetezza(dbmeta)) {
					if ("BYTEINT".equals(columnTypeName)) {
						return java.sql.Types.SMALLINT;
					}
				}
			}

			if ("SYS.XMLTYPE".equals(columnTypeName)) {
				return java.sql.Types.VARCHAR;
			} else if ("DECFLOAT".equals(columnTypeName)) {
				return java.sql.Types.DECIMAL;
			} else if ("BINARY_DOUBLE".equals(columnTypeName)) {
				return java.sql.Types.DOUBLE;
			} else if ("BINARY_FLOAT".equals(columnTypeName)) {
				return java.sql.Types.FLOAT;
			}
			return java.sql.Types.OTHER;
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			return java.sql.Types.OTHER;
		}
	}

	/**
	 * resolve Types.OTHER for Column defined Types
	 * 
	 * @param columnTypeName
	 *            Column Type
	 * @param types
	 *            java.sql.Types value returned when the name is not resolved
	 * @return resolved java.sql.Types value
	 */
	public static int resolveColumnTypesName(String columnTypeName, int types) {
		// Unlike the two methods above, "XML" is mapped here without checking the database.
		// Unmatched names return the given types value unchanged.
		if ("XML".equals(columnTypeName)) {
			return java.sql.Types.VARCHAR;
		} else if ("SYS.XMLTYPE".equals(columnTypeName)) {
			return java.sql.Types.VARCHAR;
		} else if ("DECFLOAT".equals(columnTypeName)) {
			return java.sql.Types.DECIMAL;
		} else if ("BINARY_DOUBLE".equals(columnTypeName)) {
			return java.sql.Types.DOUBLE;
		} else if ("BINARY_FLOAT".equals(columnTypeName)) {
			return java.sql.Types.FLOAT;
		}
		return types;
	}

	/**
	 * Hook Method
	 * 
	 * Get UnknownTypeResolver
	 * 
	 * @param con
	 *            Connection
	 * @param rMeta
	 *            ResultSetMetaData
	 * @param idx
	 *            ColumnIndex (1origin)
	 * @return ResolverImpl or null
	 */
	public static UnknownTypeResolver getResolver(Connection con, ResultSetMetaData rMeta, int idx) {
		// A resolver is returned only for SYS.XMLTYPE columns; other types and metadata errors
		// give null.
		try {
			String columnTypeName = rMeta.getColumnTypeName(idx);

			if (!"SYS.XMLTYPE".equals(columnTypeName)) {
				return null;
			}

			return OracleXMLTypeResolver.getInstance();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static boolean isDB2_9(DatabaseMetaData dMeta) throws SQLException {
		String url = dMeta.getURL();
		// The database is recognized by its URL prefix, and version 9 or later is required.
		if (!url.startsWith("jdbc:db2:")) {
			return false;
		} else {
			return (9 <= dMeta.getDatabaseMajorVersion());
		}
	}

	private static boolean isNetezza(DatabaseMetaData dMeta) throws SQLException {
		// IBM Netezza Data Warehouse Appliances
		String url = dMeta.getURL();
		if (!url.startsWith("jdbc:netezza:")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Hook Method Get Object For This Column
	 * 
	 * @param rs
	 *            ResultSet
	 * @param idx
	 *            ColumnIndex (1origin)
	 * @return Object
	 * @exception java.sql.SQLException
	 */
	public Object getObject(ResultSet rs, int idx) throws java.sql.SQLException {
		// This base class always throws. Read values through the instance returned by getResolver.
		throw new java.lang.UnsupportedOperationException();
	}
}
