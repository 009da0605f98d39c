/*
 * Flattens a PropertyEditable into table rows. init walks each category, may add a category-name
 * row, then adds the visible top-level properties, and recurses into expanded PropertyGroups
 * through initPropertyGroup. _list holds one RowItem per row, and _groupList holds a
 * PropertyGroupInfo for each group-tree node, which carries its depth and first/last-leaf flags.
 * The model listens to the editable and to every listed group: structure changes and
 * expand/collapse rebuild everything through init, while value changes refresh one row. setValueAt
 * sends each edit through the undo manager between lock and unlock.
 */
package com.pelvonia.gui.property.inspector;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyGroup;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.gui.property.editor.PropertyRenderer;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;
import com.pelvonia.gui.property.event.PropertyGroupEvent;
import com.pelvonia.gui.property.event.PropertyGroupListener;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.undo.UndoableEdit;

/**
 * Table model for the property inspector. It has two columns -- one is for
 * names and the other one is for values. It also supplies the
 * TableCellRenderer and TableCellEditor for each cell, and toggles the
 * expansion of property groups when their name cell is clicked.
 */
public class InspectorTableModel extends AbstractTableModel implements PropertyGroupListener, MouseListener, PropertyEditableListener
{
    /**
     * Column 0 is the name column and column 1 the value column; getColumnName indexes this array
     * directly, so an index other than 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] COLUMN_NAMES ={ "Name", "Value"};

    private TableCellRenderer           _categoryNameRenderer   = new CategoryNameRenderer();
    private TableCellRenderer           _propertyNameRenderer   = new PropertyNameRenderer();
    private TableCellRenderer           _propertyGroupRenderer  = new PropertyGroupRenderer();
    /**
     * Read only by init, so a change takes effect at the next rebuild.
     */
    private boolean                     _bShowCategoryName      = true;
	private PropertyEditable            _editable = null;
	/**
	 * RowItems in display order; the row index equals the list index, and init rebuilds the list
	 * from scratch.
	 */
	private ArrayList                   _list = new ArrayList();
	/**
	 * Holds an info for each top-level group and for each visible child of an expanded group,
	 * whether or not that child is a group; lookups are linear and compare by identity.
	 */
	private ArrayList                   _groupList = new ArrayList();
	/**
	 * When null, edits are applied without being recorded.
	 */
	private UndoManager                 _undoManager = null;
	
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int columnIndex)
    {
        return COLUMN_NAMES[columnIndex];
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
        return COLUMN_NAMES.length;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
    	// Keep at least one row even when no property has been registered.
    	return ( _list.size() == 0 ) ? 1 : _list.size();
    }
	/**
	 * Whether the table shows a row for each category name.
	 */
	public boolean isShowCategoryName() {
		return _bShowCategoryName;
	}

	/**
	 * Does not call init, so rows stay as they are until the next rebuild.
	 */
	public void setShowCategoryName(boolean b) {
		_bShowCategoryName = b;
	}
	/**
	 * Table cell renderer for category names.
	 */
	public TableCellRenderer getCategoryNameRenderer() {
		return _categoryNameRenderer;
	}

	public void setCategoryNameRenderer(TableCellRenderer tcr) {
		_categoryNameRenderer = tcr;
	}
	/**
	 * Table cell renderer for property names.
	 */
	public TableCellRenderer getPropertyNameRenderer() {
		return _propertyNameRenderer;
	}

	public void setPropertyNameRenderer(TableCellRenderer tcr) {
		_propertyNameRenderer = tcr;
	}
	/**
	 * Table cell renderer for names of properties that have sub-properties.
	 */
	public TableCellRenderer getPropertyGroupRenderer() {
		return _propertyGroupRenderer;
	}

	public void setPropertyGroupRenderer(TableCellRenderer tcr) {
		_propertyGroupRenderer = tcr;
	}

	/**
	 * Return a table cell renderer that will be used in this particular cell.
	 * 
	 * @param row
	 * @param column
	 * @return table cell renderer
	 */
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		// Null for an out-of-range row, which includes the placeholder row 0 of an empty model.
		RowItem item = getRowItem(row);
		if(item == null)
			return null;
			
		if(item.isPropertyRow() == true){
			// The value column uses the property's own renderer, or else the EditorCache renderer
			// for its type.
			if(column == 1)
				return item.getCellRenderer();
			else{
				if(isPropertyGroup(item.getProperty()) == true){
					// If the group renderer was set to null, group names fall back to the plain
					// property-name renderer.
					return ( _propertyGroupRenderer == null ) ? _propertyNameRenderer : _propertyGroupRenderer;
				}else{
					return getPropertyNameRenderer();
				}		
			}
		}else{
			return getCategoryNameRenderer();
		}
	}
	
    /**
     * Column 0 (the name column), category rows and read only mode are never
     * editable; otherwise the property decides.
     *  
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
    	if ( columnIndex == 0)
    		return false;
        // Read-only mode is checked before the row lookup, so it overrides each property's own
        // editable flag.
        if ( _editable == null || _editable.isReadOnly())
            return false;
        
        RowItem item = getRowItem(rowIndex);
        if ( item == null || item.isCategoryNameRow())
            return false;

        return item.getProperty().isEditable();
    }

    private RowItem getRowItem(int rowIndex)
    {
        // Range check, so callers get null rather than an exception for the placeholder row or a
        // stale index.
        return rowIndex >= _list.size() || rowIndex < 0 ? null : (RowItem)_list.get(rowIndex);
    }

    public Property getProperty(int rowIndex)
    {
    	RowItem item = getRowItem(rowIndex);
    	
        return item == null ? null : item.getProperty();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        RowItem item = getRowItem(rowIndex);
        if(item == null)
            return null;

        if ( item.isPropertyRow())
		{
            if ( columnIndex == 0 ){
            	// Any property in the group tree hands the name renderer its PropertyGroupInfo,
            	// with depth and leaf flags, instead of the bare Property; plain top-level
            	// properties return the Property itself.
            	PropertyGroupInfo info = getPropertyGroupInfo(item.getProperty());
            	if(info == null)
					return item.getProperty();
				else
					return info;
            }else
                return item.getProperty().getValue();
        }
        else
        {
            if ( columnIndex == 0)
            {
                // Category rows exist only after init ran with a non-null editable, so _editable
                // is set here.
                String ret = _editable.getDisplayCategoryName(item.getCategoryName());
                return ret;
            }
            else
                return null;
        }
    }
    
	/**
	 * Return previously registered property row number, or -1.
	 * 
	 * @param prop
	 */
	public int indexOf(Property prop)
	{
	    if ( prop == null)
	        return -1;
	        
	    // Identity comparison that returns the first match; category rows hold a null property, so
	    // they never match.
	    for (int i = 0; i < _list.size(); i++)
	    {	
	    	RowItem item = (RowItem)_list.get(i);
	        if ( item.getProperty() == prop)
	            return i;
	    }
	    return -1;
	}

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
    	/* Rows without a Property object are ignored. A value that the
    	 * property rejects is ignored as well.
    	 */
        Property prop = getProperty(rowIndex);
        // Category rows and the placeholder row have no property, so nothing is written.
        if(prop == null)
            return;
            
		// A local copy makes lock and unlock act on the same manager even if setUndoManager is
		// called in between.
		UndoManager um = _undoManager;
        if(um != null)
           um.lock(_editable);
        	
		try{
			UndoableEdit undo = null;
            // Strings go through setValueAsString for parsing, and other objects are set directly;
            // either call may return an UndoableEdit or null.
            if(aValue instanceof String)
				undo = prop.setValueAsString((String)aValue);
            else
                undo = prop.setValue(aValue);
            
            // An edit is recorded only when a manager exists and the property returned an edit.
            if(um != null && undo != null)
				um.undoableEditHappened(new UndoableEditEvent(_editable,undo));
		}catch(PropertyException _e)
		{
		}finally
		{
			// Runs even when PropertyException is swallowed, so the editable is never left locked;
			// a rejected value leaves no undo record.
			if(um != null)
				um.unlock(_editable);
		}
    }

	/**
	 * @param undo
	 */
	protected void undoableEditHappened(UndoableEdit undo)
	{
		// Same recording rule as setValueAt, for edits made outside the table cell path.
		UndoManager um = _undoManager;
		if(um != null)
			if(undo != null)
				um.undoableEditHappened(new UndoableEditEvent(_editable, undo));
	}
	
    /**
     * Return the table cell editor for the given cell, or null for category rows.
     */
    public TableCellEditor getCellEditor(int row, int column)
    {
		RowItem item = getRowItem(row);
		if(item == null || item.isCategoryNameRow() == true)
		    return null;
		    
		// The editor comes from the property itself or from EditorCache by type, and is bound to
		// this property on every call.
		return item.getCellEditor();
    }
    /**
     * PropertyEditable of which properties will be rendered in this model.
     */
    public PropertyEditable getPropertyEditable()
    {
        return _editable;
    }

    /**
     * @param editable
     */
    public void setPropertyEditable(PropertyEditable editable)
    {
        // Setting the same editable again causes no listener churn and no rebuild.
        if ( editable != _editable)
        {
            // Clean up previous event listeners
            if ( _editable != null)
                _editable.removePropertyEditableListener(this);
            
            _editable = editable;
            
            if(_editable != null)
                _editable.addPropertyEditableListener(this);
            
			// Rebuilds rows and re-registers group listeners for the new editable, or empties the
			// model when it is null.
			init();
        }
    }
	
	private PropertyGroupInfo getPropertyGroupInfo(Property prop)
	{
		for(int i=0;i<_groupList.size();i++){
			PropertyGroupInfo info = (PropertyGroupInfo)_groupList.get(i);
			if(info.getProperty() == prop)
				return info;
		}
		return null;
	}
	
	private boolean isPropertyGroup(Property prop)
	{
		return getPropertyGroupInfo(prop) != null;
	}

	/**
	 * Getting properties from PropertyEditable, and put them into _list.
	 */
	public void init()
	{
		// Remove any previously registered listeners.
		removePropertyGroupListeners();
		// Group listeners are removed before clearing, because removal iterates _groupList.
		_list.clear();
		_groupList.clear();
		
		if(_editable == null){
			// With no editable, the table keeps only the placeholder row.
			fireTableStructureChanged();
			return;
		}

		String[] categories = _editable.getCategoryNames();
		List props = new LinkedList();
		List groups = new ArrayList();
		
		for(int i=0;i<categories.length;i++)
		{
			String category = categories[i];
			
			PropertyHolder holder = _editable.getPropertyHolder(category);
			// A category without a holder or without properties gets no rows, not even its name.
			if(holder == null || holder.getPropertyCount() == 0)
				continue;
				
			// A name row needs the flag, a non-empty internal name and a non-empty display name;
			// PropertyEditableImpl returns "" as its display name, so it never gets one.
			if ( _bShowCategoryName == true && category != null && category.length() > 0)
			{
				String displayCat = _editable.getDisplayCategoryName(category);
				if(displayCat != null && displayCat.length() > 0){
					_list.add(new RowItem(category));
				}
			}
			// These scratch lists are reused for each category.
			props.clear();
			groups.clear();
			
			for(Iterator it = holder.getProperties();it.hasNext() == true;)
			{
				Property prop = (Property)it.next();
				// Invisible properties are skipped here, and group children are stripped next, so
				// a child shows only nested under its group.
				if(prop.isVisible() == false)
					continue;
				
				props.add(prop);
				if(prop instanceof PropertyGroup)
					groups.add(prop);
			}
			// Children of groups are listed under their group, not at top level.
			for(int j=0;j<groups.size();j++){
				// remove uses equals and drops only the first occurrence of each child.
				PropertyGroup group = (PropertyGroup)groups.get(j);
				for(int k=0;k<group.getChildCount();k++)
					props.remove(group.getChild(k));
			}
			
			for(int j=0;j<props.size();j++)
			{
				Property prop = (Property)props.get(j);
				_list.add(new RowItem(prop));
				
				if(prop instanceof PropertyGroup){
					// A top-level group has no parent, so its depth is 0 and it is marked as both
					// its own first and last leaf.
					PropertyGroupInfo info = new PropertyGroupInfo(null,prop);
					info.setLastLeaf(true);
					info.setFirstLeaf(true);
					_groupList.add(info);
					// Child rows are appended right after the group's row, so they show directly
					// beneath it.
					initPropertyGroup(info,_list);
				}
			}
		}
		addPropertyGroupListeners();
		fireTableStructureChanged();
	}

	private void initPropertyGroup(PropertyGroupInfo info,List list)
	{
		PropertyGroup group = info.getPropertyGroup();
		// A collapsed group adds no child rows and no child infos; its own info was already added
		// by the caller.
		if(group.isExpand() == false)
			return;
		// The first pass finds the first and last visible child: with children 0..4 and 1, 2, 4
		// visible, first is 1 and last is 4.
		int firstLeafIndex = -1;
		int lastLeafIndex = 0;
		for(int i=0;i<group.getChildCount();i++)
		{
			Property prop = group.getChild(i);
			if(prop.isVisible() == false)
				continue;
			lastLeafIndex = i;
			if(firstLeafIndex < 0)
				firstLeafIndex = i;
		}
		for(int i=0;i<group.getChildCount();i++)
		{
			Property prop = group.getChild(i);
			if(prop.isVisible() == false)
				continue;
			list.add(new RowItem(prop));
			// Each visible child gets an info one level deeper than its parent.
			PropertyGroupInfo child = new PropertyGroupInfo(info,prop);
			if(i == firstLeafIndex)
				child.setFirstLeaf(true);
			if(i == lastLeafIndex)
				child.setLastLeaf(true);
			_groupList.add(child);
			
			// Depth-first recursion, so a nested group's rows come before its next sibling.
			if(child.isPropertyGroup())
				initPropertyGroup(child,list);
		}
	}

	private void removePropertyGroupListeners(){
		for(int i=0;i<_groupList.size();i++){
			PropertyGroupInfo info = (PropertyGroupInfo)_groupList.get(i);
			if(info.isPropertyGroup())
				info.getPropertyGroup().removePropertyGroupListener(this);
		}
	}
	private void addPropertyGroupListeners()
	{
		for(int i=0;i<_groupList.size();i++){
			PropertyGroupInfo info = (PropertyGroupInfo)_groupList.get(i);
			if(info.isPropertyGroup())
				info.getPropertyGroup().addPropertyGroupListener(this);			
		}
	}
	
	/**
	 * Holds either a category name or a property; isPropertyRow and isCategoryNameRow tell the two
	 * apart.
	 */
	private static class RowItem
	{
		private String _categoryName = null;
		private Property _prop = null;
		
		public RowItem(String categoryName)
		{
		    _categoryName = categoryName;
		}
		public RowItem(Property prop)
		{
		    _prop = prop;
		}
		
		public boolean isPropertyRow()
		{
		    return _prop != null;
		}
		public boolean isCategoryNameRow()
		{
		    return _categoryName != null;
		}
		
		public String getCategoryName()
		{
		    return _categoryName;
		}
		public Property getProperty()
		{
		    return _prop;
		}
		
		public TableCellEditor getCellEditor()
		{
		    if ( _prop == null)
		        return null;
		        
		    // The property's own editor wins, and the type-based EditorCache editor is the
		    // fallback; setProperty rebinds the shared editor to this row.
		    PropertyEditor ret = _prop.getEditor();
		    if ( ret == null)
		        ret = EditorCache.getInstance().getEditor(_prop.getType());
		    if ( ret != null)
		        ret.setProperty(_prop);
		    return ret;
		}
		public TableCellRenderer getCellRenderer()
		{
		    if ( _prop == null)
		        return null;
		        
		    // Same lookup order as getCellEditor, for renderers.
		    PropertyRenderer ret = _prop.getRenderer();
		    if ( ret == null)
		        ret = EditorCache.getInstance().getRenderer(_prop.getType());
		    if ( ret != null)
		        ret.setProperty(_prop);
		    return ret;
		}
	}

	void setUndoManager(UndoManager um)
	{
		_undoManager = um;
	}
	UndoManager getUndoManager()
	{
		return _undoManager;
	}
	
	/**
	 * @see com.pelvonia.gui.property.event.PropertyGroupListener#onExpand(com.pelvonia.gui.property.event.PropertyGroupEvent)
	 */
	public void onExpand(PropertyGroupEvent e) {
		// Expanding or collapsing any group rebuilds the whole model and fires a structure change.
		init();
	}

	/**
	 * @see com.pelvonia.gui.property.event.PropertyGroupListener#onCollapse(com.pelvonia.gui.property.event.PropertyGroupEvent)
	 */
	public void onCollapse(PropertyGroupEvent e) {
		init();
	}
	
	/**
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
		// Only JTable sources can be mapped to a row and column.
		if(e.getSource() instanceof JTable == false)
			return;
		JTable table = (JTable)e.getSource();
		
		Point p = e.getPoint();
		int rowIndex = table.rowAtPoint(p);
		int colIndex = table.columnAtPoint(p);
		// Only clicks in the name column can toggle.
		if(colIndex != 0)
			return;
		RowItem item = getRowItem(rowIndex);
		if(item == null)
			return;
			
		// Category rows have a null property and so find no info; only group nodes continue.
		PropertyGroupInfo info = getPropertyGroupInfo(item.getProperty());
		if(info == null || info.isPropertyGroup() == false)
			return;
			
		// Area of the expand/collapse toggle, indented by the group depth.
		int depth = info.getDepth();
		// Toggle square: with a row height of 18, height is 16, and at depth 1 x = 16 + 8 = 24, y
		// = 2, side 12, so x from 24 to 35 inside the cell toggles.
		int height = table.getRowHeight(rowIndex) - 2;
		Rectangle r = new Rectangle();
		r.x = depth * height + height / 2;
		r.y = 2;
		r.height = height - 4;
		r.width = height - 4;
		Rectangle cellRect = table.getCellRect(rowIndex,colIndex,false);
		r.x += cellRect.x;
		r.y += cellRect.y;
		
		if(r.contains(p))
			info.getPropertyGroup().setExpand( ! info.getPropertyGroup().isExpand());
		return;
	}

	/**
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		
	}

	/**
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		
	}

	/**
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
		
	}

	/**
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
		
	}

	/**
	 * @see com.pelvonia.gui.property.event.PropertyEditableListener#valueChanged(com.pelvonia.gui.property.event.PropertyEditableEvent)
	 */
	public void valueChanged(PropertyEditableEvent e) {
		Property prop = e.getProperty();
		// Both sides are unwrapped with getNakedProperty, so a row holding a wrapper still matches
		// the wrapped property.
		prop = PropertyUtil.getNakedProperty(prop);
		for(int i=0;i<_list.size();i++){
			Property prop2 = getProperty(i);
			if(prop2 != null){
				if( PropertyUtil.getNakedProperty(prop2) == prop){
					// Only the first matching row is repainted.
					fireTableRowsUpdated(i,i);
					break;
				}
			}
		}
	}

	/**
	 * @see com.pelvonia.gui.property.event.PropertyEditableListener#structureChanged(com.pelvonia.gui.property.event.PropertyEditableEvent)
	 */
	public void structureChanged(PropertyEditableEvent e) {
		// Any structural change rebuilds all rows.
		init();
	}
}
