/*
 * Supplies column metadata for a connection through the JDBC DatabaseMetaData calls and writes
 * quoted identifiers into string buffers. getFields builds a "Column not found" exception and
 * passes it to getFieldsFromDatabaseMetaData, which throws it only when the table yields no column
 * rows. Column types come from UnknownTypeResolver first, then from the DATA_TYPE column, and
 * names found by getPrimaryKeys mark columns as keys. The two quoteIdentifier overloads follow
 * identical rules, differing only in the buffer type.
 */
package com.pelvonia.asteria.util.rdb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CdataMetaData<br>
 * 
 * 
 */
public class CdataMetaData extends MetaData {

	/**
	 * コンストラクタ.<br>
	 * 
	 * @param con
	 *            接続先データベース
	 */
	public CdataMetaData(Connection con) {
		super(con);
	}

	/**
	 * テーブルまたはビュー内のカラム情報を取得します。
	 * 
	 * <P>
	 * サブクラス(DB依存部分はこの関数をoverrideすることで吸収する)
	 * 
	 * @param schema スキーマ名
	 * @param table テーブル名
	 * @param bGetPrimaryKey プライマリーキー情報を取得する
	 * @return 取得結果
	 * @exception SQLException
	 *                SQLエラー発生
	 */
	@Override
	public ColumnInfo[] getFields(String schema, String table, boolean bGetPrimaryKey) throws SQLException {
		// The message is built eagerly from schema and table, e.g. "Column not found: s.t", and is
		// used only when no column row is returned.
		return (getFieldsFromDatabaseMetaData(schema, table, bGetPrimaryKey, new SQLException("Column not found: " + schema + "." + table)));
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
	protected ColumnInfo[] getFieldsFromDatabaseMetaData(String schema, String table, boolean bGetPrimaryKey, SQLException originalException)
			throws SQLException {
		DatabaseMetaData meta = getConnection().getMetaData();

		Set<String> keySet = null;
		if (bGetPrimaryKey) {
			keySet = new HashSet<String>();
			try {
				// Column 4 of a getPrimaryKeys row is COLUMN_NAME; if the driver throws, the
				// failure is ignored and columns are returned with whatever keys were already
				// read.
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
					// 1111 is java.sql.Types.OTHER; column 5 of a getColumns row is DATA_TYPE,
					// read as a short.
					type = rs.getShort(5);
				}

				// Column 4 is COLUMN_NAME and 6 is TYPE_NAME; a column is marked as key only on an
				// exact, case-sensitive match with a name in keySet.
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

			// Elements are copied in the order getColumns returned them.
			ColumnInfo[] cis = new ColumnInfo[list.size()];
			for (int i = 0; i < list.size(); i++) {
				cis[i] = list.get(i);
			}
			return cis;
		} finally {
			rs.close();
		}
	}

	// --------------------------------------------------------------------------------------------
	// Columns quote Methods
	// --------------------------------------------------------------------------------------------
	/**
	 * StringBufferに引用符付きでカラム名を出力します。
	 * 
	 * <p>
	 * サブクラス(DB依存部分はこの関数をoverrideすることで吸収する)
	 * 
	 * @param buf 出力先StringBuffer
	 * @param columnName カラム名(nullは不許可)
	 * @param isSingleToken テーブル名やスキーマ名の部分も含め引用する場合false、カラム名のみを引用する場合にはtrue。
	 * @return 指定したStringBuffer
	 */
	@Override
	public StringBuffer quoteIdentifier(StringBuffer buf, String columnName, boolean isSingleToken) {
		if (columnName == null) {
			throw new NullPointerException("identifier is null");
		}
		// With quoting off, the name is appended untouched, dots included.
		if (!isQuoteIdentifier()) {
			buf.append(columnName);
			return buf;
		}
		// Only the first dot splits the name: with quote string q, a.b.c gives qaq.qb.cq; a
		// trailing dot as in a. keeps the whole name in one pair, qa.q; a leading dot as in .a
		// gives qq.qaq.
		int index = columnName.indexOf('.');
		if (isSingleToken || index == -1 || columnName.length() == index + 1) {
			buf.append(getQuoteString());
			buf.append(columnName);
			buf.append(getQuoteString());
		} else {
			buf.append(getQuoteString());
			buf.append(columnName.substring(0, index));
			buf.append(getQuoteString());
			buf.append('.');
			buf.append(getQuoteString());
			buf.append(columnName.substring(index + 1));
			buf.append(getQuoteString());
		}
		return buf;
	}

	/**
	 * StringBuilderに引用符付きでカラム名を出力します。<br>
	 * 
	 * @param buf 出力先StringBuilder
	 * @param columnName カラム名(nullは不許可)
	 * @param isSingleToken テーブル名やスキーマ名の部分も含め引用する場合false、カラム名のみを引用する場合にはtrue。
	 * @return 指定したStringBuilder
	 */
	@Override
	public StringBuilder quoteIdentifier(StringBuilder buf, String columnName, boolean isSingleToken) {
		if (columnName == null) {
			throw new NullPointerException("identifier is null");
		}
		if (!isQuoteIdentifier()) {
			buf.append(columnName);
			return buf;
		}
		// Follows the same null check, quoting switch and first-dot split as the StringBuffer
		// overload.
		int index = columnName.indexOf('.');
		if (isSingleToken || index == -1 || columnName.length() == index + 1) {
			buf.append(getQuoteString());
			buf.append(columnName);
			buf.append(getQuoteString());
		} else {
			buf.append(getQuoteString());
			buf.append(columnName.substring(0, index));
			buf.append(getQuoteString());
			buf.append('.');
			buf.append(getQuoteString());
			buf.append(columnName.substring(index + 1));
			buf.append(getQuoteString());
		}
		return buf;
	}
}
