/*
 * Shows a JSONFieldDefinition as table rows with name, type, repeat and label columns. The name
 * column reads from the visible field list, while the other columns map a visible row to a field
 * index through getFieldIndex. Edits call the field setters and pass the undo edits they return to
 * fireUndoableEditHappened. Before changing anything, name edits and inserts check that the name
 * is valid and that no sibling already uses it. The root row's name and label are locked.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;

public class JSONFieldTableModel extends NestedFieldTableModel {
	/**
	 * Internal names returned by getRealColumnName. The order must match the column indices used
	 * in the switches below.
	 */
	private static final String COLUMN_NAMES[] = {
		"Name",
		"Type",
		"Repeat",
		"Label"
		};

	private static final String DISPLAY_COLUMN_NAMES[] = {
		UI.FIELD_NAME,
		UI.FIELD_TYPE,
		UI.FIELD_ARRAY,
		UI.FIELD_LABEL
		};

	public JSONFieldTableModel(FieldDefinition fieldDef) {
		super(fieldDef);
	}
	
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public String getColumnName(int column) {
		return DISPLAY_COLUMN_NAMES[column];
	}

	protected String getRealColumnName(int column) {
		return COLUMN_NAMES[column];
	}
	
	public boolean isCellEditable(int row, int column) {
		if (super.isCellEditable(row, column) == false) {
			return false;
		}
		
		switch (column) {
		case 0:
			// Row 0 is the root, so its name stays fixed; its label is locked the same way below.
			return (row == 0) ? false : true;
		case 1:
			return true;
		case 2:
			return true;
		case 3:
			return (row == 0) ? false : true;
		default:
			throw new IllegalStateException();
		}
	}
	
	public TableCellEditor getCellEditor(int column) {
		if (column == 0) {
			return NAME_EDITOR;
		} else if (column == 1) {
			return super.getCellEditor(column);
		} else if (column == 3) {
			return null;
		}
		
		// The shared combo is cleared and refilled on every call, so items left from earlier use
		// are dropped.
		JComboBox combo = (JComboBox)CHOICE_EDITOR.getComponent();
		combo.removeAllItems();
		combo.addItem(UI.BOOLEAN_TRUE);
		combo.addItem(UI.BOOLEAN_FALSE);

		return CHOICE_EDITOR;
	}

	public Object getValueAt(int row, int column) {
		if (column == 0) {
			// The name column returns the visible entry itself rather than a field. Rows past the
			// visible list show an empty string.
			if (row < _visibleFieldList.size())
				return _visibleFieldList.get(row);
			return "";
		}
		row = getFieldIndex(row);

		if (column == 1)
			return super.getValueAt(row, column);
		
		FieldJSON f = null;
		if (row < _fieldDef.size()) {
			f = (FieldJSON)_fieldDef.getField(row);
		}
		if (f == null) return null;
		switch (column) {
		case 2:	// repeat
			return f.isRepeat() ? UI.BOOLEAN_TRUE : UI.BOOLEAN_FALSE;
		case 3:
			return f.getLabel();
		default:
			throw new IllegalStateException();
		}
	}

	public void setValueAt(Object aValue, int row, int column) {
		// The table row is kept because the repaint event needs the table row, not the field
		// index.
		int originalRow = row;
		row = getFieldIndex(row);
		FieldJSON f = (FieldJSON)_fieldDef.getField(row);
		if (column < 2) {	// name, type
			if (f != null && aValue != null && column == 0) {
				String name = aValue.toString();
				// Validate the name
				if (_fieldDef.validName(name) == false) {
					BuilderInfo info = MF;
					MessageDialog.showError(info.getFormatString(2000, UI.LABEL_FIELD, aValue));
					return;
				}
				
				// exclude is true so that the field does not collide with its own current name.
				if (((JSONFieldDefinition)_fieldDef).nameAlreadyExists(name, row, f.getDepth(), true)) {
					BuilderInfo info = MF;
					MessageDialog.showError(info.getFormatString(2202, _fieldDef.getNameLabel(), aValue));
					return;
				}
			}
			super.setValueAt(aValue, row, column);
			return;
		}
		if (aValue == null) return;
		
		if (f != null) {
			switch (column) {
			case 2:	// repeat
				// The combo gives back display strings, so repeat is true only for a match with
				// BOOLEAN_TRUE.
				boolean repeat = aValue.equals(UI.BOOLEAN_TRUE);
				fireUndoableEditHappened(f.setRepeat(repeat));
				break;
			case 3:	// label
				String label = (String)aValue;
				fireUndoableEditHappened(f.setLabel(label));
				break;
			default:
			}
			fireTableRowsUpdated(originalRow, originalRow);
		}
	}
	
	public boolean insertField(String name, String type, int idx) {
		if (idx == 0 && _fieldDef.validName(name) == false) {
			BuilderInfo info = MF;
			MessageDialog.showError(info.getFormatString(2000, UI.LABEL_FIELD, name));
			return false;
		}
		
		int depth = 0;
		// The depth starts from the previous visible field. Any leading run of spaces or tabs adds
		// exactly one level. Example: " \tb" after a depth-1 field becomes b at depth 2.
		FieldJSON prev = (FieldJSON)getVisiblePreviousField(idx);
		if (prev != null) depth = prev.getDepth();
		if (name.charAt(0) == ' ' || name.charAt(0) == '\t') {
			int charIdx = 0;
			for (char c = name.charAt(charIdx); (c == ' ' || c == '\t'); charIdx++, c = name.charAt(charIdx));
			name = name.substring(charIdx);
			depth++;
		}
		
		// Only the root may sit at depth 0, so any other insert at depth 0 is pushed to depth 1.
		if (idx != 0 && depth == 0) {
			depth = 1;
		}
		
		if (((JSONFieldDefinition)_fieldDef).nameAlreadyExists(name, idx, depth, false)) {
			BuilderInfo info = MF;
			MessageDialog.showError(info.getFormatString(2202, _fieldDef.getNameLabel(), name));
			return false;
		}
		insertField(name, type, false, depth, idx);		
		return true;
	}
	
	private void insertField(String name, String type, boolean bArray, int depth, int idx) {
		FieldJSON f = new FieldJSON(name, FieldType.strToType(type), bArray, depth);
		fireUndoableEditHappened(_fieldDef.insert(f, idx));
		fireTableStructureChanged();
	}
	
	public boolean checkName(String name) {
		// Rejects a name that is null, empty or all whitespace. Leading indentation is stripped
		// before validName runs.
		if (name == null || name.length() == 0) {
			BuilderInfo info = MF;
			MessageDialog.showError(info.getFormatString(2000, UI.LABEL_FIELD, name == null ? "null" : name));
			return false;
		}
		if (name.charAt(0) == ' ' || name.charAt(0) == '\t') {
			int charIdx = 0;
			for (charIdx = 0; charIdx < name.length(); charIdx++) {
				char c = name.charAt(charIdx);
				if (c != ' ' && c != '\t')	break;
			}
			if (charIdx >= name.length()) {
				BuilderInfo info = MF;
				MessageDialog.showError(info.getFormatString(2000, UI.LABEL_FIELD, name));
				return false;
			}
			name = name.substring(charIdx);
		}
		if (_fieldDef.validName(name) == false) {
			BuilderInfo info = MF;
			MessageDialog.showError(info.getFormatString(2000, UI.LABEL_FIELD, name));
			return false;
		}
		return true;
	}

	public int getColumnWidth(int column) {
		// Columns 2 and 3 are stored in the superclass under width indices 5 and 8, while columns
		// 0 and 1 keep their own. setColumnWidth repeats this mapping so that get and set agree.
		switch (column) {
		case 1:
			break;
		case 2:
			column = 5;
			break;
		case 3:
			column = 8;
			break;
		}
		return super.getColumnWidth(column);
	}

	public void setColumnWidth(int column, int w) {
		switch (column) {
		case 1:
			break;
		case 2:
			column = 5;
			break;
		case 3:
			column = 8;
			break;
		}
		super.setColumnWidth(column, w);		
	}
}
