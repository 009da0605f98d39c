/*
 * Bridges Asteria Value objects and JDBC. It identifies the connected database from the driver's
 * product name, binds a Value into a PreparedStatement parameter, and reads a ResultSet column
 * back into a Value. Binding and reading are chosen by a java.sql.Types code, so callers pass the
 * column's SQL type along with the Value. The short overloads pass supportNvarchar as false. All
 * methods are static and keep no state.
 */
package com.pelvonia.asteria.util.rdb;

import com.pelvonia.asteria.value.Value;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 *	リレーショナルデータべースに関するユーティリティ・メソッドを提供します。
 */
public class RDBUtil {


	/**
	 * Each of these checks reads the product name from the connection metadata on every call and
	 * compares a case-sensitive prefix, so "ACCESS" does not match a name reported as "Access".
	 */
	public static boolean isAccess(Connection con) throws SQLException {
		String product = con.getMetaData().getDatabaseProductName();
		return product.startsWith("ACCESS");
	}


	public static boolean isOracle(Connection con) throws SQLException {
		String product = con.getMetaData().getDatabaseProductName();
		return product.startsWith("Oracle");
	}


	public static boolean isDrSum(Connection con) throws SQLException {
		String product = con.getMetaData().getDatabaseProductName();
		return product.startsWith("Dr.Sum");
	}


	public static boolean isMySQL(Connection con) throws SQLException {
		String product = con.getMetaData().getDatabaseProductName();
		return product.startsWith("MySQL");
	}


	public static boolean isSQLServer(Connection con) throws SQLException {
		String product = con.getMetaData().getDatabaseProductName();
		return product.startsWith("Microsoft SQL Server");
	}


	/**
	 *	アスタリアのタイプに基づき、PreparedStatement に対して情報を設定します。
	 *	@deprecated
	 *	@see RDBUtil#setSQLTypeParameter(PreparedStatement, int, int, Value)
	 */
	@Deprecated
	public static void setValueTypeParameter(PreparedStatement stmt, int idx, Value v) throws SQLException {
		// value type index: 1=boolean, 2=integer, 3=float, 4=decimal, 5=string, 6=datetime, 7=binary
		switch (v.getType().getIndex()) {
			// The setter is chosen from the Value's own type index, not a column type. An index
			// outside 1 to 7 matches no case, so the parameter is left unset and nothing is
			// thrown.
			case 1:
				stmt.setBoolean(idx, v.booleanValue());
				break;

			case 2:
				stmt.setLong(idx, v.longValue());
				break;

			case 3:
				stmt.setDouble(idx, v.doubleValue());
				break;

			case 4:
				stmt.setBigDecimal(idx, v.decimalValue());
				break;

			case 5:
				stmt.setString(idx, v.strValue());
				break;

			case 6:
				// A datetime is always bound as a Timestamp here, which keeps the time of day. The
				// SQL-typed overload chooses Date, Time or Timestamp instead.
				stmt.setTimestamp(idx, new Timestamp(v.dateValue().getTime()));
				break;

			case 7:
				stmt.setBytes(idx, v.byteValue());
				break;
		}
	}


	/**
	 *	SQLタイプに基づき、PreparedStatement に対して情報を設定します。
	 */
	public static void setSQLTypeParameter(PreparedStatement stmt, int idx, int sqlType, Value v) throws SQLException {
		setSQLTypeParameter(stmt, idx, sqlType, v, false);
	}


	/**
	 *	SQLタイプに基づき、PreparedStatement に対して情報を設定します。
	 *	nvarchar に対応しているドライバなどからは、nvarcharで値を設定します。
	 */
	public static void setSQLTypeParameter(PreparedStatement stmt, int idx, int sqlType, Value v, boolean supportNvarchar) throws SQLException {
		// SQL NULL is handled before the switch, so setNull gets the declared sqlType and no value
		// accessor runs on a null Value.
		if (v.isNull()) {
			stmt.setNull(idx, sqlType);
			return;
		}

		switch (sqlType) {
			case Types.BIT:
			case Types.BOOLEAN:
				stmt.setBoolean(idx, v.booleanValue());
				break;
	
			case Types.BIGINT:
				stmt.setLong(idx, v.longValue());
				break;
			case Types.INTEGER:
				// Narrowing casts keep only the low bits. A longValue of 4294967297 is bound as 1
				// for INTEGER, and an intValue of 300 becomes 44 for TINYINT.
				stmt.setInt(idx, (int)v.longValue());
				break;
			case Types.SMALLINT:
				stmt.setShort(idx, (short)v.intValue());
				break;
			case Types.TINYINT:
				stmt.setByte(idx, (byte)v.intValue());
				break;
	
			case Types.REAL:
			case Types.DOUBLE:
				stmt.setDouble(idx, v.doubleValue());
				break;
	
			case Types.FLOAT:
				// FLOAT is double precision in JDBC, so it goes as double like REAL and DOUBLE.
				stmt.setDouble(idx, v.doubleValue());
				break;
	
			case Types.DECIMAL:
			case Types.NUMERIC:
				stmt.setBigDecimal(idx, v.decimalValue());
				break;
	
			case Types.CHAR:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
			case Types.CLOB:
			case Types.SQLXML:
				stmt.setString(idx, v.strValue());
				break;
	
			case Types.DATE:
				stmt.setDate(idx, new Date(v.dateValue().getTime()));
				break;
	
			case Types.TIME:
				stmt.setTime(idx, new Time(v.dateValue().getTime()));
				break;
	
			case Types.TIMESTAMP:
				stmt.setTimestamp(idx, new Timestamp(v.dateValue().getTime()));
				break;
	
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				stmt.setBytes(idx, v.byteValue());
				break;
	
			case Types.ARRAY:
			case Types.DATALINK:
			case Types.DISTINCT:
			case Types.JAVA_OBJECT:
			case Types.NULL:
			case Types.OTHER:
			case Types.REF:
			case Types.STRUCT:
			case Types.ROWID:
				// These known structured or driver-specific types are rejected with the same
				// message as the default case, naming the type through ColumnInfo.sqlTypeToString.
				throw new SQLException("Unsupported type: " + ColumnInfo.sqlTypeToString(sqlType));
	
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.NCLOB:
				// setNString is tried first, and any SQLException it throws falls back to
				// setString with the same text.
				if (supportNvarchar) {
					String s = v.strValue();
					try {
						stmt.setNString(idx, s);
					} catch (SQLException e) {
						stmt.setString(idx, s);
					}
				} else {
					stmt.setString(idx, v.strValue());
				}
				break;
				
			default:
				throw new SQLException("Unsupported type: " + ColumnInfo.sqlTypeToString(sqlType));
		}
	}


	/**
	 *	ResultSetの指定したカラムから値を取得して、Value に設定します。
	 */
	public static void setValueFromResultSet(ResultSet resultSet, int columnIndex, int sqlType, Value value) throws SQLException {
		setValueFromResultSet(resultSet, columnIndex, sqlType, value, false);
	}


	/**
	 *	ResultSetの指定したカラムから値を取得して、Value に設定します。
	 *	nvarchar に対応しているドライバなどからは、 getNString で値を取得します。
	 */
	public static void setValueFromResultSet(ResultSet resultSet, int columnIndex, int sqlType, Value value, boolean supportNvarchar) throws SQLException {
		// A null target Value means the column is never read.
		if (value == null) {
			return;
		}

		switch (sqlType) {
			// Primitive getters return false or 0 for SQL NULL. wasNull must therefore be checked
			// right after each one, before any other column is read, to turn that placeholder into
			// a null Value.
			case Types.BIT:
			case Types.BOOLEAN:
				value.setValue(resultSet.getBoolean(columnIndex));
				if (resultSet.wasNull()) value.setNull();
				break;

			case Types.BIGINT:
				value.setValue(resultSet.getLong(columnIndex));
				if (resultSet.wasNull()) value.setNull();
				break;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				value.setValue(resultSet.getInt(columnIndex));
				if (resultSet.wasNull()) value.setNull();
				break;

			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				value.setValue(resultSet.getDouble(columnIndex));
				if (resultSet.wasNull()) value.setNull();
				break;

			case Types.DECIMAL:
			case Types.NUMERIC:
				// Object getters such as getBigDecimal, getString, getDate, getTime and getBytes
				// return Java null for SQL NULL. That null goes straight to setValue without a
				// wasNull check.
				value.setValue(resultSet.getBigDecimal(columnIndex));
				break;

			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
			case Types.SQLXML:
				value.setValue(resultSet.getString(columnIndex));
				break;

			case Types.DATE:
				value.setValue(resultSet.getDate(columnIndex));
				break;

			case Types.TIME:
				value.setValue(resultSet.getTime(columnIndex));
				break;

			case Types.TIMESTAMP:
				// The Timestamp is copied by milliseconds into a plain java.util.Date, and a null
				// column becomes setNull.
				Timestamp timestamp = resultSet.getTimestamp(columnIndex);
				if (timestamp != null) {
					value.setValue(new java.util.Date(timestamp.getTime()));
				} else {
					value.setNull();
				}
				break;

			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				value.setValue(resultSet.getBytes(columnIndex));
				break;

			case Types.ARRAY:
			case Types.DATALINK:
			case Types.DISTINCT:
			case Types.JAVA_OBJECT:
			case Types.NULL:
			case Types.OTHER:
			case Types.REF:
			case Types.STRUCT:
			case Types.ROWID:
				// Unlike the binding method, reading these types does not throw; the Value is set
				// to a null String, and the cast selects the String overload.
				value.setValue((String)null);
				break;
				
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.NCLOB:
				{
					String s = null;
					// This mirrors the binding side: getNString is tried first, and any
					// SQLException falls back to getString on the same column.
					if (supportNvarchar) {
						try {
							s = resultSet.getNString(columnIndex);
						} catch (SQLException e) {
							s = resultSet.getString(columnIndex);
						}
					} else {
						s = resultSet.getString(columnIndex);
					}
					value.setValue(s);
				}
				break;
				
			default:
				throw new SQLException("Unsupported type: " + ColumnInfo.sqlTypeToString(sqlType));
		}
	}


}
