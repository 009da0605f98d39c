/*
 * Walks an ExpandItemImpl subtree in preorder, parents before children, ignoring expansion flags.
 * After a leaf, next climbs to the nearest ancestor that has a later sibling and moves to that
 * sibling. The walk ends when the climb reaches the starting item or the root.
 */
package com.pelvonia.swing.table;

import java.util.Iterator;

public class ExpandItemIterator implements Iterator
{
	private ExpandItemImpl _first;
	private ExpandItemImpl _current;

	public ExpandItemIterator(ExpandItemImpl item)
	{
		_first = item;
		_current = item;
	}

	public boolean hasNext()
	{
		return _current != null;
	}

	public Object next()
	{
		ExpandItemImpl ret = _current;
		if (_current.hasChildren())
			_current = _current.getChild(0);
		else if (_current == _first)
			_current = null;
		else
		{
			ExpandItemImpl item = _current;
			while (item != null)
			{
				ExpandItemImpl parent = (ExpandItemImpl) item.getParent();
				if (parent == null)
				{
					item = null;
					break;
				}
				int idx = parent.indexOfChild(item);
				if (idx == parent.getChildCount() - 1)
				{
					if (parent == _first)
						item = null;
					else
						item = parent;
				}
				else
				{
					item = parent.getChild(idx + 1);
					break;
				}
			}
			_current = item;
		}
		return ret;
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
