/*
 * Presents a nested field definition's tree as table rows, listing a field only when no ancestor
 * of it is collapsed. calcVisibleFields rebuilds _visibleFieldList from the definition, wrapping
 * each shown field in an Item that carries its parent link and first, last and has-children flags
 * for the ExpandItem interface. fireTableStructureChanged reruns that rebuild before notifying
 * listeners, so row counts and indices match the definition. getFieldIndex maps a table row back
 * to a definition index. Expansion state is read from and written to each NestedField, so it
 * survives every rebuild.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.swing.table.ExpandItem;
import com.pelvonia.swing.table.ExpandItemRenderer;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public abstract class NestedFieldTableModel extends FieldTableModel
{
	/**
	 * Shared, margin-free text editor: when the cell value is an Item it edits the field's plain
	 * name rather than the Item's decorated display text.
	 */
	static final protected DefaultCellEditor NAME_EDITOR = new DefaultCellEditor(new JTextField()) {
		{
			JTextField text = (JTextField)getComponent();
			text.setMargin(new Insets(0,0,0,0));
		}
		
		/* (non-Javadoc)
         * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column)
        {
            if(value instanceof Item)
            	value = ((Item)value).getField().getName();
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
	};
	
	protected List<Item> _visibleFieldList = new ArrayList<Item>();
	
	private TableCellRenderer _renderer = new ExpandItemRenderer(false);
	
	public NestedFieldTableModel(FieldDefinition fieldDef)
	{
		super(fieldDef);
		calcVisibleFields();
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getRowCount()
	 */
	public int getRowCount()
	{
		// One extra trailing row is counted when the model is editable and the definition has no
		// read-only column; getFieldIndex maps that row to the definition's size.
		int ret = _visibleFieldList.size();
		if(isEditable() && !_fieldDef.hasReadOnlyColumn())
			ret++;		
		return ret;
	}

	public void fireTableStructureChanged()
	{
		calcVisibleFields();
		super.fireTableStructureChanged();
	}
	
	private void calcVisibleFields()
	{
		_visibleFieldList.clear();

        int idx = 0;
        Item previous = null;
        while(idx < _fieldDef.size()) 
        {
            NestedField field = (NestedField)_fieldDef.getField(idx++);

            Item item = new Item(field);
            // previous is dereferenced here, so the first field is expected to be at depth 0; the
            // parent is found by climbing previous's parent chain to the item one level up, and an
            // item directly after its parent is that parent's first child.
            if(field.getDepth() != 0)
            {
            	ExpandItem parent = previous;
            	while(parent != null) {
            		if(parent.getDepth() == item.getDepth()-1) break;
            		else parent = parent.getParent();
            	}
            	item.setParent(parent);
            	if(previous.getDepth() == item.getDepth()-1) {
            		item.setFirstLeaf(true);
            	}
            }
            else {
            	item.setLastLeaf(true);
            }

            // getField past the end gives null, which ends both scans. When the next row is
            // deeper, the scan skips the whole subtree so next becomes the row after it; a null or
            // shallower row there makes the item its parent's last child, e.g. for R(0) A(1) A1(2)
            // B(1), A has children but is not last, while B is last.
            NestedField next = (NestedField)_fieldDef.getField(idx);
            if(next != null && next.getDepth() > item.getDepth())
            {
            	item.setHasChildren(true);
            	int nextIdx = idx+1;
            	while(true)
            	{
            		next = (NestedField)_fieldDef.getField(nextIdx++);
            		if(next == null || next.getDepth() <= item.getDepth()) break; 
            	}
            }
            if(next == null || next.getDepth() < item.getDepth())
            	item.setLastLeaf(true);

            _visibleFieldList.add(item);
            previous = item;

            // A collapsed field hides its subtree by advancing idx past every deeper row, so those
            // fields get no Item.
            if(!field.isExpand())
            {
            	int depth = field.getDepth();
            	while(idx < _fieldDef.size())
            	{
                	NestedField copy = (NestedField)_fieldDef.getField(idx);
                    if(copy.getDepth() <= depth) break;
                    idx++;
            	}
            }
        }
        
	}

	/**
	 * Rows past the visible list, such as the extra editable row, map to the definition's size.
	 */
	public int getFieldIndex(int row)
	{
		if(row < _visibleFieldList.size())
			return _fieldDef.indexOf(_visibleFieldList.get(row).getField());
		else return _fieldDef.size();
	}
	
    public TableCellRenderer getCellRenderer(int column)
	{
		if(column == 0) return _renderer;
		else return null;
	}
	
    /**
     * Treats row as a definition index and walks back to the nearest earlier field that has a
     * visible Item, or null if none; each step searches the whole visible list.
     */
    protected NestedField getVisiblePreviousField(int row)
    {
    	while(--row >= 0)
    	{
    		NestedField field = (NestedField)_fieldDef.getField(row);
    		for(int i=0; i<_visibleFieldList.size(); i++)
    		{
    			Item item = _visibleFieldList.get(i);
    			if(item.getField() == field) 
    				return field;
    		}
    	}
    	
    	return null;
    }
    
	/**
	 * Adapts a NestedField to ExpandItem: depth and expansion delegate to the field, while the
	 * other flags and the parent are set by calcVisibleFields on each rebuild.
	 */
	private static class Item implements ExpandItem
	{
		private NestedField _field;
		private boolean _bFirst = false;
		private boolean _bLast = false;
		private boolean _bHasChildren = false;
		private ExpandItem _parent = null;
		
		public Item(NestedField field)
		{
			_field = field;
		}
		
		public NestedField getField()
		{
			return _field;
		}

		/* (non-Javadoc)
		 * @see com.pelvonia.swing.table.ExpandItem#getDepth()
		 */
		public int getDepth()
		{
			return _field.getDepth();
		}

		/* (non-Javadoc)
		 * @see com.pelvonia.swing.table.ExpandItem#isExpand()
		 */
		public boolean isExpand()
		{
			return _field.isExpand();
		}

		/* (non-Javadoc)
		 * @see com.pelvonia.swing.table.ExpandItem#setExpand(boolean)
		 */
		public void setExpand(boolean b)
		{
			_field.setExpand(b);
		}

		/* (non-Javadoc)
		 * @see com.pelvonia.swing.table.ExpandItem#isLastLeaf()
		 */
		public boolean isLastLeaf()
		{
			return _bLast;
		}

		public void setLastLeaf(boolean b)
		{
			_bLast = b;
		}
		
		/* (non-Javadoc)
		 * @see com.pelvonia.swing.table.ExpandItem#isFirstLeaf()
		 */
		public boolean isFirstLeaf()
		{
			return _bFirst;
		}
		
		public void setFirstLeaf(boolean b)
		{
			_bFirst = b;
		}
		
		/* (non-Javadoc)
		 * @see com.pelvonia.swing.table.ExpandItem#getParent()
		 */
		public ExpandItem getParent()
		{
			return _parent;
		}

		public void setParent(ExpandItem parent)
		{
			_parent = parent;
		}
		
		/* (non-Javadoc)
		 * @see com.pelvonia.swing.table.ExpandItem#hasChildren()
		 */
		public boolean hasChildren()
		{
			return _bHasChildren;
		}

		public void setHasChildren(boolean b)
		{
			_bHasChildren = b;
		}
		
		/* (non-Javadoc)
		 * @see com.pelvonia.swing.table.ExpandItem#getIcon()
		 */
		public Icon getIcon()
		{
			return null;
		}
		
		public String toString()
		{
			String ret = _field.getName();
			// node type 2: attribute node
			if(_field instanceof FieldXML && 
					((FieldXML)_field).getNodeType() == 2) 
			{
				ret = "@" + ret;
			}
			else if(_field.isRepeat()) ret += "[]";
			
			return ret;
		}
		
	}

}
