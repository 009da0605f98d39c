/*
 * Table model that turns each Column of a Table into one row showing its name, its SQL type
 * rendered as text by ColumnInfo, and its current Value. Only the value cell accepts edits, and
 * setValueAt stores them directly on the Column, so the Table passed in is shared state that
 * callers read back through getTable.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;

import javax.swing.table.AbstractTableModel;

/**
 * 테스트 파라미터 입력 테이블의 모델.
 */
class TestParamModel extends AbstractTableModel {
	
	/* 컬럼명. */
	private static final String[] COLUMN_NAMES = {
		Resource.getString("Table.FIELD_NAME"),
		Resource.getString("Table.JAVA_TYPE"),
		Resource.getString("Table.DEFAULT"),
	};

	/* 테이블. */
	private Table _table;

	/**
	 * 생성자.
	 */
	public TestParamModel(Table t){
		_table = t;
	}

	/**
	 * 테이블을 얻는다.
	 */
	public Table getTable() {
		return _table;
	}

	/**
	 * @see TableModel#getRowCount()
	 */
	public int getRowCount() {
		// Rows follow the Table's column count, so a table with 4 columns yields 4 rows.
		return _table.getColumnCount();
	}

	/**
	 * @see TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 3;
	}
	
	/**
	 * @see TableModel#getColumnName(int)
	 */
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}
	
	/**
	 * @see TableModel#getColumnClass(int)
	 */
	public Class getColumnClass(int col) {
		// Column 2 reports Value to match the objects getValueAt returns there; the other two
		// columns hold text.
		return (col == 2) ? Value.class : String.class;
	}

	/**
	 * @see TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int col) {
		Column c = _table.getColumn(row);
		switch(col) {
			case 0:
				return c.getName();
			case 1:
				return ColumnInfo.sqlTypeToString(c.getType());
			case 2:
				return c.getValue();
			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * @see TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int row, int col){
		return col == 2;
	}
	
	/**
	 * @see TableModel#setValueAt(Object, int, int)
	 */
	public void setValueAt(Object aValue, int row, int col) {
		// Writes to any other column, or to a row past the Table's column count, are ignored.
		if(row < _table.getColumnCount() && col == 2) {
			Column c = _table.getColumn(row);
			Value v = (Value)aValue;
			c.setValue(v);
		}
	}
}
