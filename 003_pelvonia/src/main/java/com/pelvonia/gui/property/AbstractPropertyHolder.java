/*
 * Ordered list of properties that makes itself the owner of each added property and clears the
 * owner on removal; lookup by name is a linear scan.
 */
package com.pelvonia.gui.property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AbstractPropertyHolder implements PropertyHolder
{
	private List _list = null;
	private String _name = null;

	public AbstractPropertyHolder()
	{
		this("");
	}

	public AbstractPropertyHolder(String name)
	{
		_name = name;
		_list = new ArrayList();
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * This constructor leaves the name null and uses the given list as it is.
	 */
	protected AbstractPropertyHolder(List list)
	{
		_list = list;
	}

	/**
	 * Returns the first match, so with duplicate names later entries are unreachable; null when
	 * none matches.
	 */
	public Property getProperty(String name)
	{
		for (int i = 0; i < _list.size(); i++) {
			Property prop = (Property)_list.get(i);
			if (prop.getName().equals(name)) {
				return prop;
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

    public void addProperty(Property prop)
    {
        _list.add(prop);
        prop.setOwner(this);
    }

    public void removeProperty(Property prop) {
    	if (_list.remove(prop)) {
    		prop.setOwner(null);
    	}
    }

}
