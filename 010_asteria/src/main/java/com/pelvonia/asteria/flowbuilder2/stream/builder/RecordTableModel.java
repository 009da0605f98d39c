/*
 * Table model over a list of Value[] rows, one column per field. One blank row follows the last
 * record, and writing a cell there appends a new record. Every cell is returned as the same shared
 * Variable, retyped and reloaded on each getValueAt call, so a renderer or editor must use it
 * before the next cell is fetched.
 */
package com.pelvonia.asteria.flowbuilder2.stream.builder;

import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class RecordTableModel extends AbstractTableModel {
	private FieldDefinition _fieldDef;
	/**
	 * Shared by all cells; getValueAt resets its type and default value on each call.
	 */
	private Variable _variable = new Variable("dummy", FieldType.STRING);
	
	private boolean _bEditable = true;
	private List _list = new ArrayList();
	
	public RecordTableModel(FieldDefinition fd) {
		_fieldDef = fd;
	}
	
	public List getRecordList() {
		return _list;
	}
	
	public void setRecordList(List list) {
		_list.clear();
		_list.addAll(list);
		
		fireTableDataChanged();
	}
	
	public boolean isEditable() {
		return _bEditable;
	}
	
	public void setEditable(boolean b) {
		_bEditable = b;
	}
	
	public void clear() {
		_list.clear();
		fireTableDataChanged();
	}

	public int getColumnCount() {
		return _fieldDef.getFieldCount();
	}
	
	public String getColumnName(int column) {
		return _fieldDef.getField(column).getName();
	}
	
	public Class getColumnClass(int column) {
		return Variable.class;
	}

	public int getRowCount() {
		// The extra row is the blank entry row, so three records show as four rows.
		return _list.size() + 1;
	}

	public Object getValueAt(int row, int column) {
		if (row < _list.size()) {
			Value[] values = (Value[])_list.get(row);
			
			if (column < values.length) {
				Value v = values[column];
				// The cell's type comes from the stored Value's own type name through
				// FieldType.strToType, not from the field definition.
				_variable.setType(FieldType.strToType(v.getType().toString()));
				_variable.setDefaultValue(v);
				
				return _variable;
			}
		}
		
		// Reached for the blank row or a short row: the Variable takes the field's type, or STRING
		// if getField returns null, and no value.
		Field f = _fieldDef.getField(column);
			
		if (f != null)
			_variable.setType(f.getType());
		else
			_variable.setType(FieldType.STRING);
			
		_variable.setDefaultValue((Value)null);
			
		return _variable;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return _bEditable;
	}

	public void setValueAt(Object aValue, int row, int column) {
		Value[] values = null;
		
		if (row < _list.size()) {
			values = (Value[])_list.get(row);
		}
		else if (row == _list.size()) {
			values = new Value[_fieldDef.getFieldCount()];
			
			for (int i = 0; i < _fieldDef.getFieldCount(); i++) {
				Field f = _fieldDef.getField(i);
				values[i] = new Value(f.getType().toValueType());
			}
			
			_list.add(values);
		}
		else {
			return;
		}
		
		if (column < values.length) {
			Value v = (Value)aValue;
			// The new value goes through the existing Value's setValue rather than replacing the
			// array slot.
			values[column].setValue(v);
			
			fireTableDataChanged();
		}
	}

	public void deleteRow(int row) {
		// The blank row, whose index equals the record count, has nothing to remove and is
		// ignored.
		if (row < _list.size()) {
			_list.remove(row);
			
			fireTableDataChanged();
		}
	}
}
