/*
 * A single-category PropertyEditable that serves as its own PropertyHolder for any category name.
 * Properties are kept in insertion order and get this object as owner on add, and their owner is
 * cleared on remove. Listeners live in an EventListenerList that is created on the first add and
 * dropped after the last removal. firePropertyEditableEvent sends id 1 to valueChanged and id 2 to
 * structureChanged.
 */
package com.pelvonia.gui.property.inspector;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.event.PropertyEditableEvent;
import com.pelvonia.gui.property.event.PropertyEditableListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * Implementation of PropertyEditable with a single category, which is its own
 * PropertyHolder.
 */
public class PropertyEditableImpl implements PropertyEditable, PropertyHolder
{
	/**
	 * The one-element array is returned as is, so a caller that writes into it changes the
	 * category name.
	 */
	private String[] _categoryNames = new String[1];
	private String _name;
	private List _list = new ArrayList();
	protected EventListenerList _listenerList = null;
	private boolean _bReadOnly = false;

	/**
	 * Constructor for PropertyEditableImpl.
	 */
	public PropertyEditableImpl(
		String categoryName,
		String name)
	{
		super();

		_categoryNames[0] = categoryName;
		_name = name;
	}

	/**
	 * @see com.pelvonia.gui.property.inspector.PropertyEditable#getCategoryNames()
	 */
	public String[] getCategoryNames()
	{
		return _categoryNames;
	}
	/**
	 * @see com.pelvonia.gui.property.inspector.PropertyEditable#getPropertyHolder(String)
	 */
	public PropertyHolder getPropertyHolder(String name){
		// The name is ignored because there is only one holder.
		return this;	
	}
	public String getDisplayCategoryName(String name){
		// An empty display name means InspectorTableModel adds no category-name row.
		return "";	
	}
	/**
	 * @see com.pelvonia.gui.property.PropertyHolder#getName()
	 */
	public String getName()
	{
		return _name;
	}

	public Property getProperty(String name)
	{
		for(int i=0;i<_list.size();i++)
		{
			Property p = (Property)_list.get(i);
			// Returns the first property whose name equals the argument.
			if(p.getName().equals(name)){
				return p;
			}
		}
		return null;
	}

	public Iterator getProperties()
	{
		return _list.iterator();
	}

	public int getPropertyCount()
	{
		return _list.size();
	}

	public void addProperty(Property p)
	{
		_list.add(p);
		p.setOwner(this);
	}

	public void removeProperty(Property p)
	{
		// The owner is cleared only if the property was actually in the list.
		if(_list.remove(p) == true)
			p.setOwner( null);
	}
	public boolean isReadOnly() {
		return _bReadOnly;
	}

	/**
	 * @param readOnly
	 */
	public void setReadOnly(boolean readOnly) {
		_bReadOnly = readOnly;
	}
	/**
	 * @see com.pelvonia.gui.property.inspector.PropertyEditable#addPropertyEditableListener(com.pelvonia.gui.property.event.PropertyEditableListener)
	 */
	public void addPropertyEditableListener(PropertyEditableListener l){
		if(_listenerList == null)
			_listenerList = new EventListenerList();
			
		_listenerList.add(PropertyEditableListener.class,l);
	}
	/**
	 * @see com.pelvonia.gui.property.inspector.PropertyEditable#removePropertyEditableListener(com.pelvonia.gui.property.event.PropertyEditableListener)
	 */
	public void removePropertyEditableListener(PropertyEditableListener l){
		if(_listenerList == null)
			return;
		_listenerList.remove(PropertyEditableListener.class,l);
		// Reset to null after the last removal, so firing becomes a no-op.
		if(_listenerList.getListenerCount() == 0)
			_listenerList = null;
	}
	protected void firePropertyEditableEvent(PropertyEditableEvent e){
		 if(_listenerList == null)
			return;
			
		Object[] listeners = _listenerList.getListenerList();
		// The EventListenerList array holds class/listener pairs, walked back to front, so the
		// most recently added listener is notified first.
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==PropertyEditableListener.class) {
				PropertyEditableListener l = (PropertyEditableListener)listeners[i+1];
				// Event id 1: value change, 2: structure change.
				switch(e.getId()){
					// Ids other than 1 and 2 reach no listener.
					case 1:
						l.valueChanged(e);
						break;
					case 2:
						l.structureChanged(e);
						break;
				}
			}
		}
	}
}
