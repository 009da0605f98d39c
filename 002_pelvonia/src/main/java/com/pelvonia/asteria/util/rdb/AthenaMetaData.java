/*
 * Supplies table and column metadata for an Amazon Athena connection. Tables come from a "show
 * tables in" query and are returned as schema-qualified names, falling back to the schema named
 * default. Columns come from the JDBC DatabaseMetaData calls, optionally flagged as primary keys.
 * getFields builds the "Column not found" exception up front and hands it to
 * getFieldsFromDatabaseMetaData, which throws it when no column row comes back.
 */
package com.pelvonia.asteria.util.rdb;

import com.pelvonia.asteria.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Amazon Athena用Metadata.<br>
 * 
 * 
 */
public class AthenaMetaData extends MetaData {
	/**
	 * コンストラクタ.<br>
	 * 
	 * @param con
	 *            接続先データベース
	 */
	public AthenaMetaData(Connection con) {
		super(con);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean useUserNameAsDefaultSchema() {
		// Returns false, so the login user name is not offered as the default schema; getTables
		// supplies its own default instead.
		return false;
	}

	@Override
	public String[] getTables(String schema, int type, String tableNamePattern)
			throws SQLException {
		// An empty schema becomes default, so the query always names a schema and every returned
		// name carries it as a prefix.
		if (StringUtil.isEmpty(schema)) {
			schema = "default";
		}
		String tableQuerySql = "show tables in " + schema;
		Statement st = getConnection().createStatement();
		try {
			ResultSet rs = st.executeQuery(tableQuerySql);
			try {
				List<String> list = new ArrayList<String>();
				// Each row's tab_name is prefixed with the schema, e.g. table orders in default
				// yields default.orders, kept in the order the query returns rows.
				while (rs.next()) {
					StringBuilder buf = new StringBuilder(64);
					String tableName = rs.getString("tab_name");
					buf.append(schema).append('.').append(tableName);
					list.add(buf.toString());
				}

				String[] ret = new String[list.size()];
				return list.toArray(ret);
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	@Override
	public ColumnInfo[] getFields(String schema, String table, boolean bGetPrimaryKey) throws SQLException {
		// The exception is built here with the caller's schema and table, e.g. "Column not found:
		// default.orders", but is thrown only when getColumns returns no rows.
		return (getFieldsFromDatabaseMetaData(schema, table, bGetPrimaryKey,
			new SQLException("Column not found: " + schema + "." + table)));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <P>
	 * サブクラス(DB依存部分はこの関数をoverrideすることで吸収する)
	 * 
	 * @exception SQLException
	 *                SQLエラー発生
	 */
	@Override
	protected ColumnInfo[] getFieldsFromDatabaseMetaData(String schema,
			String table, boolean bGetPrimaryKey, SQLException originalException)
			throws SQLException {
		DatabaseMetaData meta = getConnection().getMetaData();

		Set<String> keySet = null;
		if (bGetPrimaryKey) {
			keySet = new HashSet<String>();
			try {
				// Column 4 of a JDBC getPrimaryKeys row is COLUMN_NAME; an SQLException here is
				// swallowed, leaving keySet empty or partly filled so columns are still returned.
				ResultSet rs = meta.getPrimaryKeys(null, schema, table);
				try {
					keySet = new HashSet<String>();
					while (rs.next()) {
						keySet.add(rs.getString(4));
					}
				} finally {
					rs.close();
				}
			} catch (SQLException e) {
				// プライマリーキーが取得できない場合には無視。
			}
		}

		ResultSet rs = meta.getColumns(null, schema, table, "%");
		try {
			List<ColumnInfo> list = new ArrayList<ColumnInfo>();
			while (rs.next()) {
				int type;

				// ドライバ固有の型をまず解決する
				type = UnknownTypeResolver.resolveDatabaseMetaDataGetColumns(getConnection(), meta, rs);

				// OTHERのままならDATA_TYPE列の値を使う
				if (type == 1111) {
					// 1111 is the value of java.sql.Types.OTHER.
					type = rs.getShort(5);
				}

				// In a getColumns row, column 4 is COLUMN_NAME and 6 is TYPE_NAME; the key flag
				// needs an exact, case-sensitive name match in keySet.
				ColumnInfo ci = new ColumnInfo(rs.getString(4), type, false);
				ci.setTypeName(rs.getString(6));
				if (keySet != null) {
					if (keySet.contains(ci.getName())) {
						ci.setPrimaryKey(true);
					}
				}
				list.add(ci);
			}
			if (list.size() == 0) {
				// カラムが1つも見つからないということは
				// 該当テーブルが存在しないことを意味する。
				throw originalException;
			}

			// The array keeps the row order that getColumns produced.
			ColumnInfo[] cis = new ColumnInfo[list.size()];
			for (int i = 0; i < list.size(); i++) {
				cis[i] = list.get(i);
			}
			return cis;
		} finally {
			rs.close();
		}
	}
}
