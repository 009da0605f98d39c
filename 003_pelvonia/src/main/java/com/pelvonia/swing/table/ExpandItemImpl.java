/*
 * Builds the tree behind an expandable table. Each item keeps its children in _list and tracks its
 * parent, depth and first or last sibling flags, which addChild, insertChild, removeChild and sort
 * recompute whenever children change. getRowCount and getItemOfRow map the tree onto table rows in
 * preorder, leaving out the descendants of collapsed items. isVisible and getVisibleAncestor tell
 * whether an item has such a row.
 */
package com.pelvonia.swing.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

public class ExpandItemImpl implements ExpandItem, Cloneable
{
	private String _name;
	private boolean _bFirstLeaf = false;
	private boolean _bLastLeaf = false;
	private ExpandItemImpl _parent = null;
	private boolean	_bExpand = true;
	private int _rowIndex = -1;
	private Icon _icon = null;

	protected int _depth = 0;
	protected List _list = null;

	public ExpandItemImpl(String name)
	{
		_name = name;
	}

	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	public String getCanonicalName() { return getCanonicalName("/"); }

	/**
	 * A root returns just its name; deeper items join names from the root down, so root, a and b
	 * with "/" give "root/a/b".
	 */
	public String getCanonicalName(String sep)
	{
		if (_parent == null)
			return toString();
		StringBuffer buf = new StringBuffer();
		buildCanonicalName(buf, sep);
		return buf.toString();
	}

	protected void buildCanonicalName(StringBuffer buf, String sep)
	{
		if (_parent != null)
		{
			_parent.buildCanonicalName(buf, sep);
			buf.append(sep);
		}
		buf.append(toString());
	}

	public int getDepth()
	{
		return _depth;
	}

	/**
	 * Recurses so that a moved subtree is re-indented below its new parent in one call.
	 */
	public void setDepth(int n)
	{
		_depth = n;
		if (_list == null)
			return;
		for (int i = 0; i < _list.size(); i++)
			getChild(i).setDepth(n + 1);
	}

	public boolean isLastLeaf()
	{
		return _bLastLeaf;
	}

	public void setLastLeaf(boolean b)
	{
		_bLastLeaf = b;
	}

	public boolean isFirstLeaf()
	{
		return _bFirstLeaf;
	}

	public void setFirstLeaf(boolean b)
	{
		_bFirstLeaf = b;
	}

	public Icon getIcon()
	{
		return _icon;
	}

	public void setIcon(Icon icon)
	{
		_icon = icon;
	}

	public ExpandItem getParent()
	{
		return _parent;
	}

	private void setParent(ExpandItemImpl parent)
	{
		_parent = parent;
		int d = parent == null ? 0 : parent.getDepth() + 1;
		setDepth(d);
	}

	public boolean hasChildren()
	{
		return _list != null && _list.size() > 0;
	}

	/**
	 * The new item becomes the last sibling and takes that flag from the old last child; only a
	 * child added to an empty list is flagged first.
	 */
	public void addChild(ExpandItemImpl item)
	{
		if (_list == null)
			_list = new ArrayList();
		if (_list.size() > 0)
		{
			ExpandItemImpl last = getChild(_list.size() - 1);
			last.setLastLeaf(false);
		}
		else
			item.setFirstLeaf(true);
		_list.add(item);
		item.setParent(this);
		item.setLastLeaf(true);
	}

	/**
	 * Ignored unless item is a child of this one. The removed item gets depth 0 and no flags, and
	 * the remaining end children are flagged again.
	 */
	public void removeChild(ExpandItemImpl item)
	{
		if (_list == null || item.getParent() != this)
			return;
		_list.remove(item);
		item.setParent(null);
		item.setFirstLeaf(false);
		item.setLastLeaf(false);
		if (_list.size() > 0)
		{
			getChild(0).setFirstLeaf(true);
			getChild(_list.size() - 1).setLastLeaf(true);
		}
	}

	public int indexOfChild(ExpandItemImpl item)
	{
		return _list == null ? -1 : _list.indexOf(item);
	}

	/**
	 * An index at or past the end appends through addChild. Otherwise both end flags are cleared
	 * before inserting and set again afterwards, because inserting at 0 turns the old first child
	 * into a middle one.
	 */
	public void insertChild(ExpandItemImpl item, int idx)
	{
		if (_list == null || idx >= _list.size())
		{
			addChild(item);
			return;
		}
		if (_list.size() > 0)
		{
			getChild(0).setFirstLeaf(false);
			getChild(_list.size() - 1).setLastLeaf(false);
		}
		_list.add(idx, item);
		item.setParent(this);
		getChild(0).setFirstLeaf(true);
		getChild(_list.size() - 1).setLastLeaf(true);
	}

	public int getChildCount()
	{
		return _list == null ? 0 : _list.size();
	}

	public ExpandItemImpl getChild(int idx)
	{
		return _list == null ? null : (ExpandItemImpl) _list.get(idx);
	}

	public boolean isExpand()
	{
		return _bExpand;
	}

	public void setExpand(boolean b)
	{
		_bExpand = b;
	}

	public String toString()
	{
		return getName();
	}

	/**
	 * A collapsed item counts as one row; an expanded one adds its children's counts, so two leaf
	 * children give 3.
	 */
	public int getRowCount()
	{
		if (!isExpand())
			return 1;
		int ret = 1;
		int len = getChildCount();
		for (int i = 0; i < len; i++)
		{
			ExpandItemImpl child = getChild(i);
			ret += child.getRowCount();
		}
		return ret;
	}

	/**
	 * Row 0 is this item; after that, each child's row count is skipped until the row falls inside
	 * one child. With an expanded child A holding two leaves and a child B, row 4 skips A's 3 rows
	 * and returns B; a row past the end gives null.
	 */
	public Object getItemOfRow(int row)
	{
		if (row == 0) return this;
		int len = getChildCount();
		for (int i = 0; i < len; i++)
		{
			ExpandItemImpl child = getChild(i);
			int cnt = child.getRowCount();
			if (row <= cnt)
				return child.getItemOfRow(row - 1);
			row -= cnt;
		}
		return null;
	}

	public int getRowIndex()
	{
		return _rowIndex;
	}

	public void setRowIndex(int n)
	{
		_rowIndex = n;
	}

	/**
	 * Only ancestors are checked, so a collapsed item is still visible itself.
	 */
	public boolean isVisible()
	{
		ExpandItem parent = getParent();
		while (parent != null)
		{
			if (!parent.isExpand())
				return false;
			parent = parent.getParent();
		}
		return true;
	}

	public ExpandItemImpl getVisibleAncestor()
	{
		return isVisible() ? this : getVisibleAncestor(this);
	}

	/**
	 * Climbs to the nearest collapsed ancestor and returns it if that ancestor is visible, else
	 * repeats from there. For root > A (collapsed) > B > C, C gives A. Expects a hidden item,
	 * since a collapsed ancestor must exist.
	 */
	private static ExpandItemImpl getVisibleAncestor(ExpandItemImpl item)
	{
		ExpandItemImpl parent = (ExpandItemImpl) item.getParent();
		while (parent.isExpand())
			parent = (ExpandItemImpl) parent.getParent();
		return parent.isVisible() ? parent : getVisibleAncestor(parent);
	}

	/**
	 * The copy starts detached: no parent, depth 0, no flags, row index -1 and no children. A deep
	 * copy then re-adds clones of each child through addChild, which rebuilds their depth and
	 * flags; name and icon are shared with the original.
	 */
	public ExpandItemImpl clone(boolean bDeep)
	{
		try
		{
			ExpandItemImpl ret = (ExpandItemImpl) super.clone();
			ret._parent = null;
			ret._depth = 0;
			ret._bFirstLeaf = false;
			ret._bLastLeaf = false;
			ret._rowIndex = -1;
			ret._list = null;
			if (bDeep && _list != null && _list.size() > 0)
			{
				for (int i = 0; i < _list.size(); i++)
					ret.addChild((ExpandItemImpl) getChild(i).clone());
			}
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * Reorders only the direct children and reflags the two ends; _list stays null until a child
	 * is added, so call this only on items that have children.
	 */
	public void sort(Comparator cp)
	{
		Collections.sort(_list, cp);
		for (int i = 0; i < _list.size(); i++)
		{
			ExpandItemImpl child = (ExpandItemImpl) _list.get(i);
			child.setFirstLeaf(i == 0);
			child.setLastLeaf(i == _list.size() - 1);
		}
	}

	/**
	 * Always deep.
	 */
	public Object clone()
	{
		return clone(true);
	}
}
