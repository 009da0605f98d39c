/*
 * Holds a named, ordered list of palette part metadata together with a visibility mode. Entries
 * can be added, reordered, removed and iterated in list order, and toString returns the name so
 * the tab shows by name wherever it is rendered.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;

import java.util.ArrayList;
import java.util.Iterator;

public class PartsTab
{
	public static final int VISIBLE_TRUE  = 1;
	public static final int VISIBLE_FALSE = 2;
	public static final int VISIBLE_NEVER = 3;

	private String    _name;
	private ArrayList _list = new ArrayList();
	/**
	 * Only VISIBLE_TRUE makes isVisible return true; VISIBLE_FALSE and VISIBLE_NEVER both read as
	 * hidden and differ only through getVisible.
	 */
	private int       _visible = VISIBLE_TRUE;

	public PartsTab(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public
	void setName(String name)
	{
		_name = name;
	}

	public
	void add(BaseObjectMetaData meta)
	{
		_list.add(meta);
	}

	public
	void move(BaseObjectMetaData src, BaseObjectMetaData dest)
	{
		// src is removed before dest's index is looked up, so src lands just before dest in the
		// shortened list, e.g. [A,B,C] with move(A,C) gives [B,C], then index 1, then [B,A,C]; a
		// null dest appends src at the end.
		_list.remove(src);
		if (dest == null)
			_list.add(src);
		else
			_list.add(_list.indexOf(dest), src);
	}

	public
	BaseObjectMetaData getMetaData(int idx)
	{
		return (BaseObjectMetaData)_list.get(idx);
	}

	public
	int indexOf(BaseObjectMetaData meta)
	{
		return _list.indexOf(meta);
	}

	public
	void remove(BaseObjectMetaData meta)
	{
		_list.remove(meta);
	}

	public
	boolean contains(BaseObjectMetaData meta)
	{
		// Membership uses the list's equals-based lookup, the same as indexOf and remove.
		return _list.indexOf(meta) != -1;
	}

	public
	Iterator getObjects()
	{
		return _list.iterator();
	}

	public
	boolean isVisible()
	{
		return _visible == VISIBLE_TRUE;
	}

	public
	int getVisible()
	{
		return _visible;
	}

	public
	void setVisible(int visible)
	{
		_visible = visible;
	}

	public
	int size()
	{
		return _list.size();
	}

	public String toString()
	{
		return getName();
	}
}
