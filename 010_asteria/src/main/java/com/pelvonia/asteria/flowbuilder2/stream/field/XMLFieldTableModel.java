/*
 * Drives an editable table of XML field definitions that shows them as a collapsible tree.
 * calcVisibleFields wraps each field that is not hidden under a collapsed ancestor in an Item, and
 * table rows index that list. getFieldIndex maps each row back to a position in _fieldDef. When
 * editing is allowed, one extra blank row maps to _fieldDef.size() and is where new fields are
 * typed. In a typed name, leading spaces or tabs nest the field one level deeper, and a leading
 * '@' makes it an attribute (node type 2) instead of an element (1).
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.swing.table.ExpandItem;
import com.pelvonia.swing.table.ExpandItemRenderer;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class XMLFieldTableModel extends FieldTableModel
{
	public	static final String STR_ELEMENT		= UI.LABEL_ELEMENT;
	public	static final String STR_ATTRIBUTE	= UI.LABEL_ATTRIBUTE;
	/**
	 * Receives the Item from column 0 but edits only the field's bare name, so the "@" prefix and
	 * "[]" suffix from Item.toString never reach the text box.
	 */
	private static final DefaultCellEditor NAME_EDITOR =
			new DefaultCellEditor(new JTextField())
			{
				{
					JTextField text = (JTextField)getComponent();
					text.setMargin(new Insets(0, 0, 0, 0));
				}
				@Override
				public Component getTableCellEditorComponent(
						JTable table, Object value, boolean isSelected, int row, int column)
				{
					if(value instanceof Item)
						value = ((Item)value).getField().getName();
					return super.getTableCellEditorComponent(table, value, isSelected, row, column);
				}
			};

	// 항목명, 필드형, 차원, 노드형, 레이블

	private static final String[] COLUMN_NAMES = new String[]
			{ "Name", "Type", "Repeat", "NodeType", "Label" };
	/**
	 * Header labels, indexed the same way as COLUMN_NAMES; getColumnCount returns 5 to match both
	 * arrays.
	 */
	private static final String[] DISPLAY_COLUMN_NAMES = new String[]
			{ UI.FIELD_NAME, UI.FIELD_TYPE, UI.FIELD_REPEAT, UI.FIELD_NODE_TYPE, UI.FIELD_LABEL };

	/**
	 * Items in display order. Every structure change rebuilds this list and replaces its Items,
	 * which is why expand state is stored on the fields.
	 */
	private List _visibleFieldList = new ArrayList();
	private TableCellRenderer _renderer;

	public XMLFieldTableModel(FieldDefinition fieldDef)
	{
		super(fieldDef);
		_renderer = new ExpandItemRenderer(false);
		// calcVisibleFields reads _fieldDef, so it must run after the superclass constructor.
		calcVisibleFields();
	}

	@Override
	public int getRowCount()
	{
		int ret = _visibleFieldList.size();
		// A read-only column or a non-editable model suppresses the blank entry row.
		if(isEditable() && !_fieldDef.hasReadOnlyColumn())
			ret++;	// for blank row that allow name editing
		return ret;
	}

	@Override
	public int getColumnCount()
	{
		return 5;
	}

	@Override
	public String getColumnName(int column)
	{
		return DISPLAY_COLUMN_NAMES[column];
	}

	@Override
	protected String getRealColumnName(int column)
	{
		return COLUMN_NAMES[column];
	}

	@Override
	public boolean isCellEditable(final int row, final int column)
	{
		if(!super.isCellEditable(row, column))
			return false;
		switch(column)
		{
		case 0:
			return true;
		case 1:
			return true;
		case 2:
			if(row == 0)	// msg field cannot be repeat field
				return false;
			// For the blank row this gives _fieldDef.size(), so the branch below is skipped and
			// the row returns true.
			int fieldIdx = getFieldIndex(row);	// convert visibleFieldArrayIndex into fieldIndex
			if(fieldIdx < _fieldDef.size())
			{
				//  Repeat 필드는 노드형이 Element(1)일 때만 설정 가능
				return ((FieldXML)_fieldDef.getField(fieldIdx)).getNodeType() == 1;
			}
				return true;				// allow user to set repeat field while adding them.
		case 3:
			return (row == 0) ? false : true;	// msg field cannot be attribute field
		case 4:
			return true;
		}
		throw new IllegalStateException();
	}

	@Override
	public TableCellEditor getCellEditor(int column)
	{
		if(column == 0)
			return NAME_EDITOR;
		if(column == 1)
			return super.getCellEditor(column);
		if(column == 4)
			return null;
		// One shared combo serves both choice columns, so it is cleared and refilled on each call;
		// every column other than 0, 1, 2 and 4 gets the Element/Attribute choices.
		JComboBox combo = (JComboBox)CHOICE_EDITOR.getComponent();
		combo.removeAllItems();
		if( column ==  2) {
			combo.addItem(UI.BOOLEAN_EXIST);
			combo.addItem(UI.BOOLEAN_NOT_EXIST);
		}
		else {
			combo.addItem(STR_ELEMENT);
			combo.addItem(STR_ATTRIBUTE);
		}
		return CHOICE_EDITOR;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		// Column 0 returns the Item itself so the expand renderer can draw the tree; the blank row
		// shows "".
		if( column == 0 ) {
			if(row < _visibleFieldList.size())
				return _visibleFieldList.get(row);
			return "";
		}

		row = getFieldIndex(row);	// convert visibleFieldArrayIndex into fieldIndex
		if(column == 1)
			return super.getValueAt(row, column);

		FieldXML f = null;
		// The blank row's index equals size(), so f stays null and the remaining columns show
		// nothing.
		if(row < _fieldDef.size())
			f = (FieldXML)_fieldDef.getField(row);
		if(f == null)
			return null;
		switch(column) {
			case 2:// Repeat Type : 0, 1
				return  ( f.isRepeat() ? UI.BOOLEAN_EXIST : UI.BOOLEAN_NOT_EXIST );
			case 3:// Node Type : 1 Element, 2 Attribute
				int type = f.getNodeType();
				return ( type == 1 ?	STR_ELEMENT : STR_ATTRIBUTE );
			case 4:// Label
				return f.getLabel();
		}
		throw new IllegalStateException();
	}

	@Override
	public void setValueAt(Object aValue, int row, int column)
	{
		int originalRow = row;
		row = getFieldIndex(row);	// convert visibleFieldArrayIndex into fieldIndex
		// For the blank row this asks for the field at size(). calcVisibleFields likewise treats a
		// null from getField past the end as "no field".
		FieldXML f = (FieldXML)_fieldDef.getField(row);
		if(column < 2)	// name or type
		{
			// Renames of existing fields are checked here, and an invalid name shows error 2000
			// without changing the field. The blank row passes straight to the superclass.
			if(f != null && aValue != null && column == 0 &&
					!_fieldDef.validName(aValue.toString()) )
			{
				MessageDialog.showError(
						MF.getFormatString(2000, new Object[]{UI.LABEL_FIELD, aValue} ) );
				return;
			}
			super.setValueAt(aValue, row, column);
			return;
		}
		if(aValue == null)
			return;

		if(f != null) {
			switch(column) {
			case 2:// repeat
				boolean b = aValue.equals(UI.BOOLEAN_EXIST) ? true : false;
				fireUndoableEditHappened(f.setRepeat(b));
				break;
			case 3:// select
				int n = aValue.equals(STR_ELEMENT) ?
						1 : 2;
				fireUndoableEditHappened(f.setNodeType(n));
				break;
			case 4:// label
				String s = (String)aValue;
				fireUndoableEditHappened(f.setLabel(s));
				break;
			}
			// Uses the visible row, not the converted field index, because listeners address table
			// rows.
			fireTableRowsUpdated(originalRow, originalRow);
		}
	}

	@Override
	public boolean checkName(final String name)
	{
		// Checks the same syntax that insertField parses. For example, "  @id" loses its leading
		// blanks and then one '@', and only "id" is passed to validName.
		if(name == null || name.length() == 0)
		{
			MessageDialog.showError(
					MF.getFormatString(2000, new Object[]{UI.LABEL_FIELD, name == null ? "null" : name } ) );
			return false;
		}
		String strName = name;
		if(strName.charAt(0) == ' ' || strName.charAt(0) == '\t')
		{
			int charIdx = 0;
			for(; charIdx < strName.length(); charIdx++)
			{
				char c = strName.charAt(charIdx);
				if(c != ' ' && c != '\t')
					break;
			}
			// A name made only of blanks would leave nothing to validate after stripping.
			if(charIdx >= strName.length())
			{
				MessageDialog.showError(
						MF.getFormatString(2000, new Object[]{UI.LABEL_FIELD, name} ) );
				return false;
			}
			strName = strName.substring(charIdx);
		}
		if(strName.charAt(0) == '@')
		{
			strName = strName.substring(1);
		}
		return ((_fieldDef.validName(strName)) ? true : cantUseFieldName(strName));
	}

	/**
	 * Shows error 2000 for the name and always returns false, so callers can return its result
	 * directly.
	 */
	private boolean cantUseFieldName(final String name)
	{
		MessageDialog.showError(
				MF.getFormatString(2000, new Object[]{UI.LABEL_FIELD, name} ) );
		return false;
	}

	@Override
	public void fireTableStructureChanged()
	{
		// The visible list must be rebuilt before listeners re-query rows and columns.
		calcVisibleFields();
		super.fireTableStructureChanged();
	}

	/**
	 * Expects the first field to have depth 0, because a deeper field reads previous.getDepth().
	 * Trace for depths [0,1,2,1]: item 0 is a last leaf with children. Item 1's parent is item 0,
	 * and it is a first leaf with children. Item 2's parent is item 1, and it is both first and
	 * last leaf, since the next depth, 1, is shallower. Item 3 climbs from item 2 to item 0 for
	 * its parent and is a last leaf because nothing follows.
	 */
	private void calcVisibleFields()
	{
		_visibleFieldList.clear();
		int idx = 0;
		Item previous = null;
		while(idx < _fieldDef.size())
		{
			FieldXML f = (FieldXML)_fieldDef.getField(idx++);
			Item item = new Item(f);
			if(f.getDepth() != 0)
			{
				Item parent = previous;
				while(parent != null)
				{
					// Walks up the parent chain of the previous item to the nearest item exactly
					// one level shallower.
					if(parent.getDepth() == item.getDepth() - 1)
						break;
					parent = (Item)parent.getParent();
				}
				item.setParent(parent);
				if(previous.getDepth() == item.getDepth() - 1)
					item.setFirstLeaf(true);
			}
			else
				item.setLastLeaf(true);

			// see if the deepth of this item is nested deeper
			// this item has children if the child item has deeper depth
			FieldXML next = (FieldXML)_fieldDef.getField(idx);
			if(next != null && next.getDepth() > item.getDepth())
			{
				item.setHasChildren(true);
				// Skips past this item's descendants, so the sibling test below compares against
				// the next field at this depth or shallower.
				int idx2 = idx + 1;
				while(next != null && next.getDepth() > item.getDepth())
					next = (FieldXML)_fieldDef.getField(idx2++);
			}
			if(next == null || next.getDepth() < item.getDepth())
				item.setLastLeaf(true);

			_visibleFieldList.add(item);
			previous = item;

			// Children of a collapsed field are stepped over, so they never get an Item or a row.
			if(!f.isExpand())
			{
				// skip nested tag
				int d = f.getDepth();
				while(idx < _fieldDef.size())
				{
					FieldXML f2 = (FieldXML)_fieldDef.getField(idx);
					if(f2.getDepth() <= d)
						break;
					idx++;
				}
			}
		}
	}

	/**
	 * Takes a field index and scans backward for the nearest field that currently has a visible
	 * row; each check searches the whole visible list.
	 */
	private FieldXML getVisiblePreviousField(int row)
	{
		while(--row >= 0)
		{
			FieldXML f = (FieldXML)_fieldDef.getField(row);
			for(int i = 0; i < _visibleFieldList.size(); i++)
			{
				Item item = (Item)_visibleFieldList.get(i);
				if(item.getField() == f)
					return f;
			}
		}
		return null;	// no visible field previous to this one
	}

	public int getFieldIndex(int row)
	{
		if(row < _visibleFieldList.size())
		{
			Item item = (Item)_visibleFieldList.get(row);
			// Finds the field's position in the full definition, which counts hidden fields too.
			return _fieldDef.indexOf(item.getField());
		}
		return _fieldDef.size();	// last row is for creating new field
	}

	@Override
	public TableCellRenderer getCellRenderer(int column)
	{
		return (column == 0) ? _renderer : null;
	}

	@Override
	public int getColumnWidth(int column)
	{
		// Columns 2, 3 and 4 keep their widths in superclass slots 5, 6 and 8; setColumnWidth must
		// use the same mapping.
		switch(column)
		{
		case 3:	// node type
			column = 6;
			break;
		case 2:	// repeat
			column = 5;
			break;
		case 4:
			column = 8;
			break;
		}
		return super.getColumnWidth(column);
	}

	@Override
	public void setColumnWidth(int column, int w)
	{
		switch(column)
		{
		case 3:	// node type
			column = 6;
			break;
		case 2:	// repeat
			column = 5;
			break;
		case 4:
			column = 8;
			break;
		}
		super.setColumnWidth(column, w);
	}

	@Override
	public boolean insertField(String name, String type, int idx)
	{
		boolean bRepeat = false;
		int nodeType = 1;
		// Row 0 is checked against the raw name, with no blank or '@' parsing.
		if(idx == 0)
		{
			// first row
			if(!_fieldDef.validName(name))
				return cantUseFieldName(name);
			bRepeat = false;
			nodeType = 1;
		}
		int depth = 0;
		// A new field starts at the depth of the nearest visible field above it. Leading blanks
		// add one level, however many there are. For example, if the previous field has depth 1
		// and the name is "\t@id", the result is an attribute "id" at depth 2.
		FieldXML prev = getVisiblePreviousField(idx);
		if(prev != null)
			depth = prev.getDepth();
		if(name.charAt(0) == ' ' || name.charAt(0) == '\t')
		{
			int charIdx = 0;
			char c;
			for(c = name.charAt(charIdx); c == ' ' || c == '\t'; c = name.charAt(charIdx))
				charIdx++;
			name = name.substring(charIdx);
			depth++;
		}
		// Only the first row may sit at depth 0.
		if(idx != 0 && depth == 0)
			depth = 1;
		if(name.charAt(0) == '@')
		{
			nodeType = 2;
			name = name.substring(1);
		}
		if(nodeType == 2)
		{
			// An attribute placed deeper than a preceding attribute would belong to a child tag,
			// so it is refused with error 2015.
			if(prev != null && prev.getNodeType() == 2)
			{
				// if prev is attrib and new item is deeper than prev depth,
				// the deep field is attributes of child tag of prev item.
				if(prev.getDepth() < depth)
				{
					MessageDialog.showError(MF.getFormatString(2015, name));
					return false;
				}
			}
			// Attributes are never created as repeating.
			bRepeat = false;
		}

		insertField(name, type, bRepeat, nodeType, depth, idx);
		return true;
	}

	private void insertField(String name, String type, boolean bRepeat, int nodeType, int depth, int idx)
	{
		FieldXML f = new FieldXML(name, FieldType.strToType(type), bRepeat, nodeType, depth);
		fireUndoableEditHappened(_fieldDef.insert(f, idx));
		// structure changed because more items can be visible
		fireTableStructureChanged();
	}

	/**
	 * Adapts a FieldXML to the tree renderer. Leaf, parent and child flags are set only by
	 * calcVisibleFields; expand state reads and writes the field itself, so it survives rebuilds.
	 */
	private static class Item implements ExpandItem
	{
		private FieldXML _field;
		private boolean _bFirst = false;
		private boolean _bLast = false;
		private boolean _bHasChildren = false;
		private ExpandItem _parent = null;

		public Item(FieldXML f)
		{
			_field = f;
		}

		public FieldXML getField()	{ return _field; }
		public int getDepth()		{ return _field.getDepth(); }
		public boolean isExpand()	{ return _field.isExpand(); }

		public void setExpand(boolean b)
		{
			_field.setExpand(b);
		}

		public boolean isLastLeaf()			{ return _bLast; }
		public void setLastLeaf(boolean b)	{ _bLast = b; }
		public boolean isFirstLeaf()		{ return _bFirst; }
		public void setFirstLeaf(boolean b)	{ _bFirst = b; }
		public ExpandItem getParent()		{ return _parent; }

		public void setParent(ExpandItem parent)
		{
			_parent = parent;
		}

		public boolean hasChildren() { return _bHasChildren; }

		public void setHasChildren(boolean b) { _bHasChildren = b; }

		public Icon getIcon()
		{
			return null;
		}

		public String toString()
		{
			String ret = _field.getName();
			if(_field.getNodeType() == 2)
				ret = "@" + ret;
			else if(_field.isRepeat())
				ret += "[]";
			return ret;
		}
	}
}
