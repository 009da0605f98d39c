package com.pelvonia.asteria.flowbuilder2.macro;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Read-only tree of the macros a MacroCodeComplete offers. The root is the model itself; its
 * children are the top macro items, and each MacroItem's children are its sub items. The items are
 * read once, when the model is made.
 */
class MacroTreeModel implements TreeModel {
	private MacroItem[] _items;
	private EventListenerList _listenerList = new EventListenerList();

	public MacroTreeModel(MacroCodeComplete macro) {
		_items = macro.getMacroItems();
	}

	private MacroItem[] getChildren(Object parent) {
		if (parent == this) {
			return _items;
		}
		if (parent instanceof MacroItem) {
			return ((MacroItem) parent).getItems();
		}
		return null;
	}

	public Object getRoot() {
		return this;
	}

	public Object getChild(Object parent, int index) {
		MacroItem[] items = getChildren(parent);
		return (items != null && index >= 0 && index < items.length) ? items[index] : null;
	}

	public int getChildCount(Object parent) {
		MacroItem[] items = getChildren(parent);
		return (items != null) ? items.length : 0;
	}

	public boolean isLeaf(Object node) {
		return node != this && !(node instanceof MacroItem && ((MacroItem) node).hasItem());
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		// The tree is not editable.
	}

	public int getIndexOfChild(Object parent, Object child) {
		MacroItem[] items = getChildren(parent);
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] == child) {
					return i;
				}
			}
		}
		return -1;
	}

	public void addTreeModelListener(TreeModelListener l) {
		_listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		_listenerList.remove(TreeModelListener.class, l);
	}
}
