/*
 * Lists a Table's columns as rows, showing name, DBMS type and Java type, plus a leading editable
 * checkbox column in select mode. In select mode, _selList holds one Boolean per table column, and
 * setTable resets them all to true. getSelectedSubset builds a new Table from the checked columns.
 * Without select mode, the view column index is shifted up by one before it indexes COLUMN_NAMES
 * and the value switch, which hides the checkbox column.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.util.rdb.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * 테이블정보 데이터 모델
 */
class TableInfoModel extends AbstractTableModel {
	/**
	 * Entry 0 is the blank header of the checkbox column; in non-select mode it is never reached
	 * because indexes are shifted by one.
	 */
	private final static String [] COLUMN_NAMES = {
		" ", Resource.getString("Table.FIELD_NAME"),
		     Resource.getString("Table.DBMS_TYPE"),
				 Resource.getString("Table.JAVA_TYPE")
	};
	private boolean _bSelect;
	private Table _table = null;
	/**
	 * Null unless in select mode; every use sits behind a _bSelect check or the index shift.
	 */
	private List _selList = null;
	public TableInfoModel(boolean bSelect) {
		_bSelect = bSelect;
		if (_bSelect) {
			_selList = new ArrayList();
		}
	}
	public Table getTable() {
		return _table;
	}
	/**
	 * In select mode t must not be null, since its column count sizes the checkbox list.
	 */
	public void setTable(Table t) {
		_table = t;
		if (_bSelect) {
			_selList.clear();
			for (int i = 0; i < t.getColumnCount(); i++) {
				_selList.add(Boolean.TRUE);
			}
		}
		fireTableDataChanged();
	}
	public Table getSelectedSubset() {
		// With everything checked, no table, or no select mode, the original table is returned.
		// Otherwise, for example, columns A, B, C with B unchecked give a new Table with the same
		// schema and name holding A and C.
		if (_bSelect && _table != null && !isSelectAll()) {
			Table ret = new Table(_table.getSchema(), _table.getName());
			ColumnInfo [] cols = _table.getColumns();
			List list = new ArrayList(cols.length);
			for (int i = 0; i < cols.length; i++) {
				if (Boolean.TRUE.equals(_selList.get(i))) {
					list.add(cols[i]);
				}
			}
			cols = new ColumnInfo [list.size()];
			list.toArray(cols);
			ret.setColumns(cols);
			return ret;
		}
		return _table;
	}
	public int getRowCount() {
		return _table == null ? 0 : _table.getColumnCount();
	}
	public int getColumnCount() {
		return _bSelect ? 4 : 3;
	}
	/**
	 * With no table this returns false, but getSelectedSubset then still returns the null table.
	 */
	private boolean isSelectAll() {
		if (_table == null) {
			return false;
		}
		if (!_bSelect) {
			return true;
		}
		for (int i = 0; i < _selList.size(); i++) {
			if (!Boolean.TRUE.equals(_selList.get(i))) {
				return false;
			}
		}
		return true;
	}
	public void setColumnSelected(String name, boolean b) {
		if (!_bSelect || _table == null) {
			return;
		}
		int idx = _table.indexOfName(name);
		// Unknown names give -1 and are ignored; the size check guards against a list shorter than
		// the table.
		if (idx != -1 && idx < _selList.size()) {
			Boolean bo = b ? Boolean.TRUE : Boolean.FALSE;
			_selList.set(idx, bo);
			fireTableCellUpdated(idx, 0);
		}
	}
	public void selectAll(boolean b) {
		if (!_bSelect) {
			return;
		}
		Boolean bo = b ? Boolean.TRUE : Boolean.FALSE;
		for (int i = 0; i < _selList.size(); i++) {
			_selList.set(i, bo);
		}
		fireTableDataChanged();
	}
	public String getColumnName(int col) {
		// For example, non-select view column 0 becomes 1 and shows the field-name header.
		if (!_bSelect) {
			col++;
		}
		return COLUMN_NAMES[col];
	}
	public Object getValueAt(int row, int col) {
		if (_table == null) {
			return null;
		}
		if (!_bSelect) {
			col++;
		}
		Column c = _table.getColumn(row);
		switch (col) {
		case 0:
			return _selList.get(row);
		case 1:
			return c.getName();
		case 2:
			return c.getTypeName();
		case 3:
			return ColumnInfo.sqlTypeToString(c.getType());
		}
		throw new IllegalStateException();
	}
	public Class getColumnClass(int col) {
		if (_bSelect && col == 0) {
			return Boolean.class;
		}
		return String.class;
	}
	public boolean isCellEditable(int row, int col) {
		return _bSelect && col == 0;
	}
	public void setValueAt(Object o, int row, int col) {
		if (_bSelect && col == 0) {
			// Stores whatever value the editor passes for the checkbox cell; no change event is
			// fired here.
			_selList.set(row, o);
		}
	}
}
