package com.pelvonia.tool.report.ui.panel;

import javax.swing.table.DefaultTableModel;

/**
 * Keeps references to the given arrays without copying them, so later changes to those arrays show
 * in the table.
 */
public class ColumnTableModel extends DefaultTableModel {
	
	/** カラム名 */
	private String[] _columnNames = null;
	/** データ */
	private Object[][] _data = null;

	/**
	 * コンストラクタ
	 * 
	 * @param columnNames
	 * 		カラム名
	 * @param data
	 * 		データ 
	 */
	public ColumnTableModel(String[] columnNames, Object[][] data) {
		_columnNames = columnNames;
		_data = data;
	}

	/**
	 * カラム数を取得する。
	 */
	public int getColumnCount() {
		// A null array counts as no columns, so a model built with nulls shows an empty table.
		if (_columnNames == null) {
			return 0;
		}
		return _columnNames.length;
	}

	/**
	 * 行数を取得する。
	 */
	public int getRowCount() {
		if (_data == null) {
			return 0;
		}
		return _data.length;
	}

	/**
	 * 指定されたカラムのカラム名を取得する。
	 * 
	 * @param col カラムインデックス
	 */ 
	public String getColumnName(int col) {
		return _columnNames[col];
	}

	/**
	 * 指定されたセルの値を取得する。
	 * 
	 * @param row 行インデックス
	 * @param col カラムインデックス
	 */
	public Object getValueAt(int row, int col) {
		return _data[row][col];
	}
}
