/*
 * Walks a mapper model's top-level items depth first and collects each item whose isUnknown is
 * true without descending into its children, then iterates that list read-only. The list is built
 * once in the constructor, so later changes to the model's structure are not seen; when nothing
 * matches, hasNext is false and next throws NoSuchElementException.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class UnknownItemIterator implements java.util.Iterator
{
	private Iterator _iterator = null;
	
	public UnknownItemIterator(MapperTableModel model)
	{
		ArrayList list = new ArrayList(30);
		
		for (int i = 0 ; i < model.getTopLevelItemCount(); i++ )
		{
			process(model.getTopLevelItem(i), list);
		}
		
		if (list.size() > 0)
			_iterator = list.iterator();
	}
	public boolean hasNext()
	{
		return (_iterator != null) ? _iterator.hasNext() : false;
	}
	
	public Object next()
	{
		if (_iterator == null)
		{
			throw new NoSuchElementException();
		}
		
		return _iterator.next();
	}
	
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
	
	private static void process(MappingWrapper item, List list)
	{
		if (item.isUnknown())
		{
			list.add(item);
			return;
		}
		
		for (int i = 0; i < item.getChildCount(); i++)
		{
			process(item.getChildEx(i), list);
		}
	}
}
