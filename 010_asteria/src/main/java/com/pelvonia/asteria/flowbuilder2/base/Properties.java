/*
 * Keeps an ordered list of Property objects for one BaseObject owner. Adding or removing a
 * property keeps three things in step with list membership: the property's owner pointer, the
 * owner's change-listener registration, and a structure-change event. Cloning gives a new owner
 * its own copies of every property.
 */
package com.pelvonia.asteria.flowbuilder2.base;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;

import java.util.ArrayList;
import java.util.Iterator;

public class Properties implements PropertyHolder, Cloneable
{
	private ArrayList _propList = new ArrayList();
	private BaseObject _owner = null;
	
	public Properties(BaseObject owner)
	{
		_owner = owner;
	}
	
	public String getName()
	{
		return _owner.getName();
	}
	
	public BaseObject getOwner()
	{
		return _owner;
	}
	
	/**
	 * A linear scan that returns the first match; name must not be null, since equals is called on
	 * it.
	 */
	public Property getProperty(String name)
	{
		int len = _propList.size();
		for (int i=0; i<len; i++)
		{
			Property prop = (Property)_propList.get(i);
			if (name.equals(prop.getName())) {
				return prop;
			}
		}
		return null;
	}
	
	public Iterator getProperties()
	{
		return _propList.iterator();
	}
	
	public int getPropertyCount()
	{
		return _propList.size();
	}
	
	public void addProperty(Property prop)
	{
		insertProperty(prop, _propList.size());
	}
	
	/**
	 * idx must be in the range 0 to size. The property is attached to this holder and its listener
	 * registered with the owner before the structure-change event fires; duplicates are not
	 * checked.
	 */
	public void insertProperty(Property prop, int idx)
	{
		_propList.add(idx, prop);
		prop.setOwner(this);
		_owner.doAddPropertyChangeListener(prop);
		_owner.fireStructureChanged();
	}
	
	public void removeProperty(Property prop)
	{
		// Removal uses equals; if the property is absent, nothing happens and no event fires.
		if (_propList.remove(prop)) {
			prop.setOwner(null);
			_owner.doRemovePropertyChangeListener(prop);
			_owner.fireStructureChanged();
		}
	}
	
	public int size()
	{
		return _propList.size();
	}
	
	public Property getProperty(int idx)
	{
		return (Property)_propList.get(idx);
	}
	
	public void clear()
	{
		// Detaches each property as removeProperty does, but fires no structure-change event.
		for (int i=0; i<_propList.size(); i++)
		{
			Property prop = (Property)_propList.get(i);
			prop.setOwner(null);
			_owner.doRemovePropertyChangeListener(prop);
		}
		_propList.clear();
	}
	
	public Properties clone(BaseObject owner)
	{
		try {
			// super.clone copies fields shallowly, so the list is replaced. Each property is then
			// cloned and added, which registers it with the new owner and fires one structure
			// change per property there.
			Properties ret = (Properties)super.clone();
			ret._owner = owner;
			int len = _propList.size();
			ret._propList = new ArrayList(len);
			for (int i=0; i<len; i++)
			{
				Property prop = (Property)_propList.get(i);
				ret.addProperty((Property)prop.clone());
			}
			return ret;
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
	}
}
