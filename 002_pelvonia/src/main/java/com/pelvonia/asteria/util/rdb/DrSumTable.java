/*
 * Completes the column list of a Dr.Sum table by filling each already-listed column's JDBC type
 * and type name from DatabaseMetaData.getColumns. Result columns are located by their header names
 * rather than fixed positions, and rows are matched to _colList entries by exact name. init marks
 * the table initialized only after every row has been read.
 */
package com.pelvonia.asteria.util.rdb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Dr.Sum用Tableクラス.
 * 
 * 
 */
class DrSumTable extends Table {
	/**
	 * コンストラクタ.<br>
	 * 
	 * @param con
	 *            接続先データベース
	 * @param tableName
	 *            テーブル(ビュー)名
	 */
	protected DrSumTable(Connection con, String tableName) {
		super(con, tableName);
	}

	/**
	 * カラムリストの初期化.<br>
	 * 
	 * @throws SQLException
	 *             SQLエラー
	 */
	@Override
	protected void init() throws SQLException {
		close();
		int len = _colList.size();
		// _colList must already be filled before init runs; an empty list throws before any
		// metadata query is made.
		if (len == 0) {
			throw new SQLException("Column not defined");
		}

		// カラム情報設定
		DatabaseMetaData meta = _con.getMetaData();
		// Catalog and schema are passed as null, so rows are selected by table name alone; rows
		// naming columns absent from _colList are skipped.
		ResultSet rs = meta.getColumns(null, null, _tableName, "%");

		try {
			ResultSetMetaData rsMeta = rs.getMetaData();
			// Positions are found by header, so the driver's column order does not matter; a
			// header that is not found yields -1.
			int indexOfColumnName = getIndexOfColumnName(rsMeta);
			int indexOfColumnTypeName = getIndexOfColumnTypeName(rsMeta);
			int indexOfColumnType = getIndexOfColumnType(rsMeta);

			while (rs.next()) {
				ColumnInfo info = getColInfo(rs.getString(indexOfColumnName));
				if (info != null) {
					// DATA_TYPE is read as a long and cast down to int.
					info.setType((int) rs.getLong(indexOfColumnType));
					info.setTypeName(rs.getString(indexOfColumnTypeName));
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		// Reached only when every row was read without an SQLException.
		_initialized = true;
	}

	/**
	 * Returns the 1-based position of the first header equal to COLUMN_NAME, compared
	 * case-sensitively, or -1; the two helpers below do the same for TYPE_NAME and DATA_TYPE.
	 */
	private int getIndexOfColumnName(ResultSetMetaData meta) throws SQLException {
		int n = meta.getColumnCount();
		for (int i = 1; i <= n; i++) {
			if (meta.getColumnName(i).equals("COLUMN_NAME")) {
				return i;
			}
		}
		return -1;
	}

	private int getIndexOfColumnTypeName(ResultSetMetaData meta) throws SQLException {
		int n = meta.getColumnCount();
		for (int i = 1; i <= n; i++) {
			if (meta.getColumnName(i).equals("TYPE_NAME")) {
				return i;
			}
		}
		return -1;
	}

	private int getIndexOfColumnType(ResultSetMetaData meta) throws SQLException {
		int n = meta.getColumnCount();
		for (int i = 1; i <= n; i++) {
			if (meta.getColumnName(i).equals("DATA_TYPE")) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * カラム情報の取得.<br>
	 * 
	 * @param name
	 *            カラム名
	 * @return カラムの情報
	 * @throws SQLException
	 *             SQLエラー
	 */
	private ColumnInfo getColInfo(String name) throws SQLException {
		// A linear scan with exact equals: the first entry wins if names repeat, and null is
		// returned when none match.
		int n = _colList.size();
		for (int i = 0; i < n; i++) {
			ColumnInfo info = _colList.get(i);
			if (info.getName().equals(name)) {
				return info;
			}
		}
		return null;
	}
}
