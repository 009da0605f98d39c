/*
 * Adapts a VariableList to a three-column table model: name, type text and the Value itself, one
 * row per list entry. A null list gives zero rows and null cells. Only the value column is
 * editable, and only while the editable flag is set, which is read fresh on every isCellEditable
 * call.
 */
package com.pelvonia.asteria.gui.util;

import com.pelvonia.asteria.gui.resource.Resource;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import javax.swing.table.AbstractTableModel;

/**
 * @see VariableListEditor
 * @see VariableList
 */
class VariableListTableModel extends AbstractTableModel
{
	/**
	 * The labels are looked up once, when the class loads.
	 */
	private static final String[] COLUMN_NAMES = {
		Resource.getString("VariableListEditor.NAME"),
		Resource.getString("VariableListEditor.TYPE"),
		Resource.getString("VariableListEditor.VALUE")
	};
	
	private VariableList _vl = null;
	private boolean _bEditable = true;
	
	public VariableListTableModel() {
	}
	
	public void setVariableList(VariableList variableList) {
		// Compares by identity, so passing the same list again fires no event even if its contents
		// changed.
		if (_vl != variableList) {
			_vl = variableList;
			fireTableDataChanged();
		}
	}
	
	public VariableList getVariableList() {
		return _vl;
	}

	public boolean isEditable() {
		return _bEditable;
	}
	
	public void setEditable(boolean editable) {
		_bEditable = editable;
	}
	
	public int getColumnCount() {
		return 3;
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}
	
	public int getRowCount() {
		return _vl == null ? 0 : _vl.size();
	}

	public Object getValueAt(int row, int column) {
		if (_vl == null) return null;
		switch (column) {
			case 0:
				return _vl.getName(row);
			case 1:
			case 2:
				Value v = _vl.getValue(row);
				if (v == null) return null;
				// The type column shows text, while the value column returns the Value object for
				// the cell editor.
				if (column == 1) return v.getType().toString();
				return v;
		}
		return null;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return _bEditable && (columnIndex == 2);
	}
	
	public void setValueAt(Object aValue, int row, int column) {
		if (_vl == null) return;
		Value v = _vl.getValue(row);
		if (v == null) return;
		// Writes into the Value already held by the list instead of replacing it; aValue must be a
		// Value or null.
		v.setValue((Value)aValue);
		fireTableCellUpdated(row, column);
	}
	
}
