/*
 * Backs the table that edits fixed-length fields, which has five columns. The FieldTableModel
 * superclass handles name and type, while columns 2 to 4 read and write the start position, length
 * and fraction length of the FieldFixedLength at that row. Each numeric edit is parsed as an int
 * and applied through a setter that returns an UndoableEdit. That edit goes to the undo listeners
 * before the cell is repainted.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.swing.table.NumberCellEditor;

import javax.swing.table.TableCellEditor;
import javax.swing.undo.UndoableEdit;

public class FixedLengthFieldTableModel extends FieldTableModel {
	/**
	 * One static editor is shared by every numeric column of every instance; the static block
	 * below limits it to non-negative whole numbers.
	 */
	private static final NumberCellEditor NUMBER_EDITOR = new NumberCellEditor();
	static {
		NUMBER_EDITOR.setAllowDouble(false);
		NUMBER_EDITOR.setAllowNegative(false);
	}

	private static final String[] COLUMN_NAMES = new String[] {
		"Name", "Type", FixedLengthFieldDefinition.COLNAME_START_POS,
		FixedLengthFieldDefinition.COLNAME_LENGTH, FixedLengthFieldDefinition.COLNAME_FRACTION_LENGTH,
	};

	private static final String[] DISPLAY_COLUMN_NAMES = new String[] {
		UI.FIELD_NAME, UI.FIELD_TYPE, UI.FIELD_START_POS,
		UI.FIELD_LENGTH, UI.FIELD_FRACTION_LENGTH,
	};

	public FixedLengthFieldTableModel(FieldDefinition fieldDef) {
		super(fieldDef);
	}

	@Override
	public int getColumnCount() { return 5; }

	@Override
	public String getColumnName(int column) {
		return DISPLAY_COLUMN_NAMES[column];
	}

	@Override
	protected String getRealColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public TableCellEditor getCellEditor(int column) {
		if (column < 2) return super.getCellEditor(column);
		return NUMBER_EDITOR;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (column < 2) return super.getValueAt(row, column);

		// A row index at or beyond _fieldDef.size() gives null for the numeric cells instead of a
		// number.
		FieldFixedLength f = null;
		if (row < _fieldDef.size()) f = (FieldFixedLength)_fieldDef.getField(row);
		if (f == null) return null;
		int value;
		switch (column) {
		case 2: value = f.getStartPos(); break;
		case 3: value = f.getLength(); break;
		case 4: value = f.getFractionLength(); break;
		default: throw new IllegalStateException();
		}
		return new Integer(value);
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		if (column < 2) {
			super.setValueAt(aValue, row, column);
			return;
		}
		// Null values and rows past the defined fields are ignored. Text that is not an int, such
		// as "12a", is dropped by the catch below, so the field keeps its old value and no undo
		// edit is fired.
		if (aValue == null || row >= _fieldDef.size()) return;
		FieldFixedLength f = (FieldFixedLength)_fieldDef.getField(row);

		int nv;
		try { nv = Integer.parseInt(aValue.toString()); }
		catch (NumberFormatException e) { return; }

		UndoableEdit undo = null;
		switch (column) {
		case 2: undo = f.setStartPos(nv); break;
		case 3: undo = f.setLength(nv); break;
		case 4: undo = f.setFractionLength(nv); break;
		default: throw new IllegalStateException();
		}
		fireUndoableEditHappened(undo);
		// 表示更新
		fireTableCellUpdated(row, column);
	}

	@Override
	public boolean insertField(String name, String type, int idx) {
		// An inserted field starts with all three positions at 0, the same as
		// FixedLengthFieldDefinition.createField.
		FieldFixedLength f = new FieldFixedLength(name, FieldType.strToType(type), 0, 0, 0);
		this.fireUndoableEditHappened(_fieldDef.insert(f, idx));
		this.fireTableDataChanged();
		return true;
	}
}
