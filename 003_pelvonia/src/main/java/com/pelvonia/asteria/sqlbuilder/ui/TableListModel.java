/*
 * Adapts a flat array of table names into a three-level Swing tree: the model object itself is the
 * root, one NamedList per schema sits below it, and Info leaves hold the table names. The
 * constructor splits each name at its first dot, groups names by schema and sorts each group by
 * table name. After that, the tree queries getChild, getChildCount, getIndexOfChild and isLeaf,
 * which all branch on whether the node is the root, a schema list or a leaf. For example,
 * {"HR.EMP", "DEPT", "HR.ADDR"} yields schemas [HR, NO_SCHEMA], and HR holds ADDR, EMP.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.util.NamedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class TableListModel implements TreeModel {
	/**
	 * Label of the schema node that groups names without a dot; it is also compared in
	 * TableListPane to tell such tables apart when rebuilding a qualified name.
	 */
	public final static String NO_SCHEMA =
		Resource.getString("TableListPane.NO_SCHEMA");

	/**
	 * Schema nodes in order of first appearance in the input, which becomes their display order;
	 * these are the root's children.
	 */
	private List _schemaList = new ArrayList();
	private EventListenerList _listenerList = new EventListenerList();

	public TableListModel(String[] tables) {
		NamedList list;
		// Maps a schema name to its list so that every table of one schema lands in the same node,
		// e.g. "HR.EMP" and "HR.ADDR" share one HR list.
		HashMap map = new HashMap();
		for (int i = 0; i < tables.length; ++i) {
			String s = tables[i];
			String schema = null, name = null;
			// Only the first dot splits, so "a.b.c" gives schema "a" and table "b.c".
			int idx = s.indexOf('.');
			if (idx == -1) {
				schema = NO_SCHEMA;
				name = s;
			} else {
				schema = s.substring(0, idx);
				name = s.substring(idx + 1);
			}
			list = (NamedList) map.get(schema);
			if (list == null) {
				// The anonymous subclass makes the node print as its schema name.
				list = new NamedList(schema) {
					public String toString() {
						return getName();
					}
				};
				map.put(schema, list);
				_schemaList.add(list);
			}
			list.add(new Info(schema, name));
		}
		// Sorts each schema's tables with Info.compareTo, i.e. by table name only; schema order is
		// left as inserted.
		for (int i = 0; i < _schemaList.size(); ++i) {
			list = (NamedList) _schemaList.get(i);
			Collections.sort(list);
		}
	}

	// Implementation of TreeModel interface
	public Object getRoot()                             { return this; }
	public Object getChild(Object parent, int index)    {
		// The model object doubles as the root, so identity with this selects the schema level.
		if (parent == this) return _schemaList.get(index);
		else if (parent instanceof NamedList) {
			NamedList list = (NamedList) parent;
			return list.get(index);
		}
		return null;
	}
	public int getChildCount(Object parent)             {
		if (parent == this) return _schemaList.size();
		else if (parent instanceof NamedList) {
			NamedList list = (NamedList) parent;
			return list.size();
		}
		return 0;
	}
	/**
	 * Only the root and schema lists have children; every other object is treated as a table leaf.
	 */
	public boolean isLeaf(Object node)                  { 
		if (node == this) return false;
		if (node instanceof NamedList) return false;
		return true;
	}
	public void valueForPathChanged(TreePath path, Object newValue) { }
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == this) return _schemaList.indexOf(child);
		else if (parent instanceof NamedList) {
			NamedList list = (NamedList) parent;
			return list.indexOf(child);
		}
		return -1;
	}
	public void addTreeModelListener(TreeModelListener l)      {
		_listenerList.add(TreeModelListener.class, l);
	}
	public void removeTreeModelListener(TreeModelListener l)   {
		_listenerList.remove(TreeModelListener.class, l);
	}

	public String toString() {
		return "Root";
	}

	private void fireTreeStructureChanged()  {
		Object[] ls = _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) return;
		TreeModelEvent e = new TreeModelEvent(this, new TreePath(this));
		for (int i = ls.length-1; i >= 0; --i) {
			((TreeModelListener) ls[i]).treeStructureChanged(e);
		}
	}

	/**
	 * Leaf value pairing a table's schema and bare name; the schema is the raw prefix or
	 * NO_SCHEMA.
	 */
	public static class Info implements Comparable {
		public String schema, name;
		public Info(String s, String n)              { schema = s; name = n; }
		public int compareTo(Object o)               {
			Info info = (Info) o;
			return name.compareTo(info.name);
		}
		public String toString()                     { return name; }
	}
}
