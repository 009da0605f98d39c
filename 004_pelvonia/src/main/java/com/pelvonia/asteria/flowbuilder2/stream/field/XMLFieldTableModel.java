/*
 * Table model for editing an XML field definition in five columns: name, type, repeat, node type
 * and label. Display rows are mapped to field indexes through the inherited getFieldIndex. Name
 * and type edits go to the parent model, while repeat, node type and label edits are applied to
 * the FieldXML and reported as undoable edits. Typed names carry layout hints: leading spaces or
 * tabs nest the new field one level below the previous visible field, and a leading @ makes it an
 * attribute. checkName validates such text with the same stripping that insertField applies.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;

public class XMLFieldTableModel extends NestedFieldTableModel {
	public static final String STR_ELEMENT = UI.LABEL_ELEMENT;
	public static final String STR_ATTRIBUTE = UI.LABEL_ATTRIBUTE;
	/**
	 * COLUMN_NAMES holds the internal column keys and DISPLAY_COLUMN_NAMES the shown headers, both
	 * indexed by column number.
	 */
	private static final String[] COLUMN_NAMES = new String[]{"Name", "Type", "Repeat", "NodeType", "Label"};
	private static final String[] DISPLAY_COLUMN_NAMES = new String[]{
		UI.FIELD_NAME,
		UI.FIELD_TYPE,
		UI.FIELD_REPEAT,
		UI.FIELD_NODE_TYPE,
		UI.FIELD_LABEL
	};
	
	public XMLFieldTableModel(FieldDefinition fieldDef) {
		super(fieldDef);
	}
	public int getColumnCount() {
		return 5;
	}
	public String getColumnName(int column) {
		return DISPLAY_COLUMN_NAMES[column];
	}
	protected String getRealColumnName(int column) {
		return COLUMN_NAMES[column];
	}
	/**
	 * Row 0 is the root, so its repeat and node type cannot be edited. Repeat is editable only for
	 * elements (node type 1), and rows that map past the field list stay editable.
	 */
	public boolean isCellEditable(int row, int column) {
		if(!super.isCellEditable(row, column)) return false;
		switch(column) {
		case 0:
			return true;
		case 1:
			return true;
		case 2:
			if(row == 0) return false;
			row = getFieldIndex(row);
			if(row < _fieldDef.size()) {
				return (((FieldXML)_fieldDef.getField(row)).getNodeType() == 1);
			}else{
				return true;
			}
		case 3:
			if(row == 0) return false;
			return true;
		case 4:
			return true;
		default:
			throw new IllegalStateException();
		}
	}
	/**
	 * The repeat and node type columns share CHOICE_EDITOR, which is emptied and refilled with
	 * that column's two choices on every call. The label column returns null.
	 */
	public TableCellEditor getCellEditor(int column) {
		if(column == 0) {
			return NAME_EDITOR;
		}else if(column == 1){
			return super.getCellEditor(column);
		}else{
			if(column == 4) return null;

			JComboBox combo = (JComboBox)CHOICE_EDITOR.getComponent();
			combo.removeAllItems();
			if(column == 2) {
				combo.addItem(UI.BOOLEAN_EXIST);
				combo.addItem(UI.BOOLEAN_NOT_EXIST);
			}else{
				combo.addItem(STR_ELEMENT);
				combo.addItem(STR_ATTRIBUTE);
			}
			return CHOICE_EDITOR;
		}
	}
	/**
	 * Column 0 reads the visible list by display row and returns an empty string past its end.
	 * Other columns first map the display row to a field index, and they return null when no field
	 * exists there.
	 */
	public Object getValueAt(int row, int column) {
		if(column == 0) {
			if(row < _visibleFieldList.size()) {
				return _visibleFieldList.get(row);
			}else{
				return "";
			}
		}
		row = getFieldIndex(row);
		if(column == 1) {
			return super.getValueAt(row, column);
		}else{
			FieldXML f = null;
			if(row < _fieldDef.size()) {
				f = (FieldXML)_fieldDef.getField(row);
			}
			if(f == null) return null;
			switch(column) {
			case 2:
				return f.isRepeat() ? UI.BOOLEAN_EXIST : UI.BOOLEAN_NOT_EXIST;
			case 3:
				return (f.getNodeType() == 1) ? STR_ELEMENT : STR_ATTRIBUTE;
			case 4:
				return f.getLabel();
			default:		
				throw new IllegalStateException();
			}
		}
	}
	public void setValueAt(Object aValue, int row, int column) {
		int originalRow = row;
		// originalRow is kept for the repaint event, because row is replaced by the field index.
		row = getFieldIndex(row);
		FieldXML f = (FieldXML) _fieldDef.getField(row);
		// Only the name column is checked here. An invalid name shows an error and leaves the
		// field unchanged.
		if(column < 2) {
			if(f != null && aValue != null &&
				column == 0 &&
				!_fieldDef.validName( aValue.toString() ) ) 
			{
				MessageDialog.showError(
					MF.getFormatString(
						2000,
						UI.LABEL_FIELD,
						aValue)
				);
				return;
			}
			super.setValueAt(aValue, row, column);
		}else{
			if(aValue == null) return;
			if(f != null) {
				switch(column) {
				case 2:
					boolean b = aValue.equals(UI.BOOLEAN_EXIST);
					fireUndoableEditHappened(f.setRepeat(b));
					break;
				case 3:
					// The element choice maps to node type 1, and any other choice maps to 2.
					int n = (aValue.equals(STR_ELEMENT)) ? 1 : 2;
					fireUndoableEditHappened(f.setNodeType(n));
					break;
				case 4:
					String s = (String)aValue;
					fireUndoableEditHappened(f.setLabel(s));
					break;
				}
				fireTableRowsUpdated(originalRow, originalRow);
			}
		}
	}
	
	public boolean insertField(String name,
		String type, int idx)
	{
		boolean bRepeat = false;
		int nodeType = 1;
		if(idx == 0) {
			if(!_fieldDef.validName(name)) {
				MessageDialog.showError(
					MF.getFormatString(
						2000,
						UI.LABEL_FIELD,
						name)
				);
				return false;
			}
			bRepeat = false;
			nodeType = 1;
		}
		int depth = 0;
		FieldXML prev = (FieldXML) getVisiblePreviousField(idx);
		if(prev != null) depth = prev.getDepth();
		if(name.charAt(0) == ' ' ||
			name.charAt(0) == '\t')
		{
			int charIdx = 0;
			char c = name.charAt(charIdx);
			while(c == ' ' || c == '\t') {
				c = name.charAt(++charIdx);
			}
			name = name.substring(charIdx);
			depth++;
		}
		if(idx != 0 && depth == 0) {// always create a child of the root element
			depth = 1;
		}
		// nodeType
		if(name.charAt(0) == '@') {
			nodeType = 2;
			name = name.substring(1);
		}
		if(nodeType == 2) {
			// The insert is refused when the previous field is an attribute that is shallower than
			// the new attribute.
			if(prev != null && prev.getNodeType() == 2 &&
				prev.getDepth() < depth) 
			{
				MessageDialog.showError(
					MF.getFormatString(
						2015, name)
				);
				return false;
			}
			// Attributes are always created as non-repeating.
			bRepeat = false;
		}
		
		insertField(name, type,
			bRepeat, nodeType, depth,
			idx);
		return true;
	}
	
	private void insertField(String name,
		String type, boolean bRepeat, int nodeType,
		int depth, int idx)
	{
		FieldXML f = new FieldXML(name, FieldType.strToType(type), 
			bRepeat, nodeType, depth);
		fireUndoableEditHappened(_fieldDef.insert(f, idx));			
		fireTableStructureChanged();
	}
	/**
	 * Rejects null, empty and whitespace-only names. It then strips leading whitespace and one
	 * leading @, as insertField does, before calling validName.
	 */
	public boolean checkName(String name) {
		if(name == null || name.length() == 0) {
			MessageDialog.showError(
				MF.getFormatString(
					2000,
					UI.LABEL_FIELD,
					(name == null ? "null" : name))
			);
			return false;
		}
		if(name.charAt(0) == ' ' ||
			name.charAt(0) == '\t')
		{
			int charIdx = 0;
			while(charIdx < name.length()) {
				char c = name.charAt(charIdx);
				if(c != ' ' && c != '\t') {
					break; 
				}
				charIdx++;
			}
			if(charIdx >= name.length()) {
				MessageDialog.showError(
					MF.getFormatString(
						2000,
						UI.LABEL_FIELD,
						name)
				);
				return false;
			}				
			name = name.substring(charIdx);
		}
		if(name.charAt(0) == '@') {
			name = name.substring(1);
		}	
		
		if(!_fieldDef.validName(name)) {
			MessageDialog.showError(
				MF.getFormatString(
					2000,
					UI.LABEL_FIELD,
					name)
			);
			return false;
		}
		return true;
	}
	/**
	 * Columns 2 to 4 use the parent model's width slots 5, 6 and 8. setColumnWidth uses the same
	 * mapping, so the two must be changed together.
	 */
	public int getColumnWidth(int column) {
		switch(column) {
		case 2:
			column = 5;
			break;
		case 3:
			column = 6;
			break;
		case 4:
			column = 8;
			break;
		}
		return super.getColumnWidth(column); 
	}
	public void setColumnWidth(int column, int w) {
		switch(column) {
		case 2:
			column = 5;
			break;
		case 3:
			column = 6;
			break;
		case 4:
			column = 8;
			break;
		}		
		super.setColumnWidth(column, w);
	}
}
