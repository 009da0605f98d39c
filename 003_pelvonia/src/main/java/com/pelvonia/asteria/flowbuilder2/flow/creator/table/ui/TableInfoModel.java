/*
 * Swing table model that shows one row per field of a TableInfo, with one text column per label
 * and, when selection is enabled, a leading checkbox column. The checkbox states live in a list
 * kept parallel to the field list and rebuilt as all true on each setTableInfo, so rows and flags
 * pair by index. getSelectedSubset turns those flags into a new TableInfo that holds only the
 * checked fields.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table.ui;

import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableInfo;
import com.pelvonia.asteria.flowlibrary2.plugin.Field;
import com.pelvonia.asteria.flowlibrary2.plugin.Table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TableInfoModel extends AbstractTableModel {

	private TableInfo _tableInfo = null;
	private String[] _labels;
	/**
	 * One flag per field, indexed by row; null when selection is off, so every use is guarded by
	 * _canSelect.
	 */
	private List<Boolean> _selList = null; 
	private boolean _canSelect;

	public TableInfoModel(String[] labels, boolean canSelect) {
		_labels = labels;
		_canSelect = canSelect;
		if (_canSelect) _selList = new ArrayList<>();
	}
	
	public void clear() {
		if (_canSelect) _selList.clear();
		_tableInfo = null;
		fireTableDataChanged();
	}

	public TableInfo getTableInfo() {
		return _tableInfo;
	}

	public void setTableInfo(TableInfo tableInfo) {
		this._tableInfo = tableInfo;
		if (_canSelect) {
			_selList.clear();
			for (int i = 0; i < tableInfo.getFieldCount(); i++) {
				_selList.add(Boolean.valueOf(true));
			}
		}
		fireTableDataChanged();
	}
	
	/**
	 * Returns the stored info itself when selection is off, nothing is loaded, or every flag is
	 * set. Otherwise it clones the table, keeps the sub-table and copies only the checked fields
	 * in order; for example, fields a, b, c with flags true, false, true give a and c.
	 */
	public TableInfo getSelectedSubset() {
		if (_canSelect == false || _tableInfo == null || isSelectAll()) {
			return _tableInfo;
		}
		
		Table table = null;
		try {
			table = (Table) _tableInfo.getTable().clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		TableInfo newTableInfo = null;
		if (_tableInfo.getSubTable() != null) {
			newTableInfo = new TableInfo(table, _tableInfo.getSubTable());
		} else {
			newTableInfo = new TableInfo(table);;
		}
		
		int i = 0;
		for (Field field : _tableInfo.getFields()) {
			if (_selList.get(i)) {
				newTableInfo.addField(field);
			}
			i++;
		}
		return newTableInfo;
	}

	@Override
	public int getRowCount() {
		return (_tableInfo == null) ? 0 : _tableInfo.getFieldCount();
	}

	@Override
	public int getColumnCount() {
		return _canSelect ? (_labels.length + 1) : _labels.length;
	}

	/**
	 * With zero fields the loop finds no false flag, so a loaded empty table counts as all
	 * selected.
	 */
	private boolean isSelectAll() {
		if (_tableInfo == null) return false;
		if (!_canSelect) return true;
		for (int i = 0; i < _selList.size(); i++) {
			if (!Boolean.TRUE.equals(_selList.get(i))) return false;
		}
		return true;
	}
	
	public void setColumnSelected(String name, boolean isSelected) {
		if (!_canSelect || _tableInfo == null) return;
		int idx = _tableInfo.indexOfName(name);
		// Names that are not found give -1 and are ignored; column 0 is the checkbox column here
		// because selection is on.
		if (idx != -1 && idx < _selList.size()) {
			_selList.set(idx, isSelected);
			fireTableCellUpdated(idx, 0);
		}
	}

	public void selectAll(boolean b) {
		if (!_canSelect) return;
		Boolean bo = b ? Boolean.TRUE : Boolean.FALSE;
		for (int i = 0; i < _selList.size(); i++) {
			_selList.set(i, bo);
		}
		fireTableDataChanged();
	}

	@Override
	public String getColumnName(int col) {
		if (!_canSelect) col++; // selection 기능이 없으면 첫번째 column이 선택 컬럼이 아니므로 offset을 1 증가 시킨다.
		// Example with labels {name, type}: with selection on, column 1 is name; with selection
		// off, column 0 shifts to 1 and is also name.
		if (col == 0) {
			return "";
		} else if (col <= _labels.length) {
			return _labels[col - 1];
		} else {
			throw new IllegalStateException();
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (_tableInfo == null) return null;
		if (!_canSelect) col++; // selection 기능이 없으면 첫번째 column이 선택 컬럼이 아니므로 offset을 1 증가 시킨다.
		Field field = _tableInfo.getField(row);
		if (col == 0) {
			return _selList.get(row);
		} else if (col <= _labels.length) {
			return field.getProperty(col - 1);
		} else {
			throw new IllegalStateException();
		}
	}

	@Override
	public Class<?> getColumnClass(int col) {
		if (_canSelect && col == 0) {
			return Boolean.class;
		} else {
			return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return _canSelect && col == 0;
	}

	@Override
	public void setValueAt(Object o, int row, int col) {
		if (_canSelect && col == 0) {
			_selList.set(row, (Boolean) o);
		}
	}
}
