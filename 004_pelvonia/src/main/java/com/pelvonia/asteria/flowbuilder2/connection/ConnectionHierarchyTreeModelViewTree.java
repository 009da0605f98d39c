/*
 * Builds a Swing tree model that groups search results into a hierarchy: root, then project or
 * function library, then flow or function, then one object, then an optional second object, then
 * one leaf per result. setConnections clears the root and rebuilds the whole tree but fires no
 * event, so views show the new tree only after refresh sends a structure-changed notice. Inner
 * ConnectionHolder nodes keep their children in insertion order and pick icons by node type. Root
 * and connection leaves share the model's _icon, which setConnectionType replaces with the icon
 * from the type's metadata.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.swing.tree.TreeEditable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ConnectionHierarchyTreeModelViewTree implements TreeModel {
	/**
	 * Node kinds; isLeaf treats only CONNECTION as a leaf, and getIcon maps each kind to an icon.
	 */
	public static enum LEAF_TYPE { ROOT, PROJECT, FUNCTIONLIB, FLOW, COMPONENT, FUNCTION, FUNCTION_OBJECT, CONNECTION };
	private static final Icon ICON_CONNECTION_ROOT = IconConstants.getImageIcon("connectionholder.png");
	private static final Icon ICON_PROJECT = IconConstants.getImageIcon("project_open.png");
	private static final Icon ICON_FUNCTIONLIB = IconConstants.getImageIcon("funclib_open.png");
	private static final Icon ICON_FLOW = IconConstants.getImageIcon("flow16.png");
	private static final Icon ICON_COMPONENT = IconConstants.getImageIcon("component16.png");
	private static final Icon ICON_FUNCTION = IconConstants.getImageIcon("func16.png");
	private static final Icon ICON_FUNCTION_OBJECT = IconConstants.getImageIcon("function16.png");
	
	/**
	 * Shared by ROOT and CONNECTION nodes; stays the root icon until setConnectionType accepts a
	 * licensed type.
	 */
	private Icon _icon = ICON_CONNECTION_ROOT;
	private EventListenerList _listenerList = new EventListenerList();
	private ConnectionHolder _root;
	private ConnectionController _ctrl;
	
	/**
	 * Null means getName falls back to UI.LABEL_CONNECTION, but toString returns this field as is.
	 */
	private String _name = null;
	private String _connectionType = null;
	
	public ConnectionHierarchyTreeModelViewTree(ConnectionController ctrl)
	{
		_ctrl = ctrl;
		// The root starts labelled "root" until setName replaces the label.
		_root = new ConnectionHolder("root", LEAF_TYPE.ROOT);
	}
	
	private String getName() {
		if (_name == null) {
			return UI.LABEL_CONNECTION;
		}
		else {
			return _name;
		}
	}

	/**
	 * Keeps the model name and the root node's label in step.
	 */
	public void setName(String name) {
		_name = name;
		_root.setName(_name);
	}
	
	public void refresh() {
		fireTreeStructureChanged();
	}

	/**
	 * Each result walks down from the root, reusing a child with a matching name or creating it,
	 * so results share their common path. Example: two project results with project P, flow F,
	 * object C and an empty objectName2 yield one P/F/C chain with two leaves under C. A null list
	 * leaves only an empty root.
	 */
	public void setConnections(List<SearchResult> searchResult)
	{
		_root.removeAllChild();
		if (searchResult == null) return;
		
		for (SearchResult sr : searchResult) {
			// For function-library results, the library and function names fill the project and
			// flow levels.
			String projectName = isProject(sr) ? sr.getProjectName() : sr.getFunctionLibName();
			String flowName = isProject(sr) ? sr.getFlowName() : sr.getFunctionName();
			String objectName1 = sr.getObjectName1();
			String objectName2 = sr.getObjectName2();
			
			LEAF_TYPE projectType = isProject(sr) ? LEAF_TYPE.PROJECT : LEAF_TYPE.FUNCTIONLIB;
			// This level matches on name and type, so a project and a library with the same name
			// stay separate nodes; the lower levels match on name only.
			ConnectionHolder project = _root.getChild(projectName, projectType);
			if (project == null) {
				project = new ConnectionHolder(projectName, projectType);
				_root.addChild(project);
			}
			
			ConnectionHolder flow = project.getChild(flowName);
			if (flow == null) {
				flow = new ConnectionHolder(flowName, isProject(sr) ? LEAF_TYPE.FLOW : LEAF_TYPE.FUNCTION);
				project.addChild(flow);
			}
			
			ConnectionHolder object1 = flow.getChild(objectName1);
			if (object1 == null) {
				object1 = new ConnectionHolder(objectName1, isProject(sr) ? LEAF_TYPE.COMPONENT : LEAF_TYPE.FUNCTION_OBJECT);
				flow.addChild(object1);
			}
			
			ConnectionHolder object2 = null;
			// The second object level is added only when objectName2 is non-empty, and its node is
			// typed FUNCTION_OBJECT whatever the target.
			if (!StringUtil.isEmpty(objectName2)) {
				object2 = object1.getChild(objectName2);
				if (object2 == null) {
					object2 = new ConnectionHolder(objectName2, LEAF_TYPE.FUNCTION_OBJECT);
					object1.addChild(object2);
				}
			}
			
			// Leaves are never merged: each result adds its own leaf under the deepest object node
			// on its path.
			ConnectionHolder property = new ConnectionHolder(sr);
			(object2 != null ? object2 : object1).addChild(property);
		}
	}
	// target 1 is a project; anything else is a function library
	private boolean isProject(SearchResult sr)
	{
		int target = sr.getTarget();
		return (target == 1) ? true : false;
	}
	
	/**
	 * Returns false and keeps both the type and the icon when the type's metadata has no license.
	 * A null type clears _connectionType but keeps the current icon.
	 */
	public boolean setConnectionType(String type) {
		if (type != null) {
			ConnectionMetaData meta = _ctrl.getMetaData(type);
			if (!meta.hasLicense()) return false;
			_icon = meta.getIcon();
		}
		_connectionType = type;
		return true;
	}
	
	public Object getRoot() {
		return _root;
	}
	public String toString() {
		return _name;
	}

	/**
	 * An index at or past the end yields null rather than an exception.
	 */
	public Object getChild(Object parent, int index) {
		if (parent instanceof ConnectionHolder) {
			return ((ConnectionHolder) parent).getChild(index);
		}
		return null;
	}

	public int getChildCount(Object parent) {
		if (parent instanceof ConnectionHolder) {
			return ((ConnectionHolder) parent).getChildSize();
		}
		return 0;
	}

	/**
	 * Nodes of other types count as non-leaf even when they have no children.
	 */
	public boolean isLeaf(Object node) {
		if (node instanceof ConnectionHolder) {
			return ((ConnectionHolder) node).getType() == LEAF_TYPE.CONNECTION;
		}
		return false;
	}

	/**
	 * The edit is forwarded only when the node implements TreeEditable, which ConnectionHolder
	 * does not.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		Object o = path.getLastPathComponent();
		if (o instanceof TreeEditable) {
			((TreeEditable) o).setValueByTree(newValue);
		}
	}

	/**
	 * The lookup goes by name, so it returns the index of the first sibling with that name.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if ((parent instanceof ConnectionHolder) && (child instanceof ConnectionHolder)) {
			return ((ConnectionHolder) parent).getChildIndex(((ConnectionHolder) child).getName());
		}
		return -1;
	}

	public void addTreeModelListener(TreeModelListener l) {
        _listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
        _listenerList.remove(TreeModelListener.class, l);
	}

    /**
     * Listeners are called from last to first. The event path holds the model itself as its only
     * element.
     */
    private void fireTreeStructureChanged()
    {
        Object[] listeners = _listenerList.getListeners(TreeModelListener.class);
        if (listeners == null || listeners.length == 0) return;

        TreeModelEvent e = new TreeModelEvent(this, new TreePath(this));
        for (int i = listeners.length - 1; i >= 0; i--)
            ((TreeModelListener) listeners[i]).treeStructureChanged(e);
    }

	/**
	 * A non-static inner class, so getIcon can read the model's _icon. A node either names a
	 * grouping level or, as a CONNECTION leaf, wraps one SearchResult.
	 */
	public class ConnectionHolder implements Comparable, NodeIconProvider {
		private static final String SEPARATOR = "/";
		private SearchResult _result;
		private String _name;
		private LEAF_TYPE _type;
		
		private List<ConnectionHolder> _child = new ArrayList<ConnectionHolder>();
		
		public ConnectionHolder(String name, LEAF_TYPE type) {
			_name = name;
			_type = type;
		}

		/**
		 * Leaf constructor: the label is the result's property name.
		 */
		public ConnectionHolder(SearchResult result) {
			_result = result;
			initResult();
			_type = LEAF_TYPE.CONNECTION;
		}
		
		private void initResult() {
			_name = _result.getPropertyName();
		}

		public void setName(String name) {
			_name = name;
		}
		
		private void addChild(ConnectionHolder c) {
			_child.add(c);
		}

		public int getChildSize() {
			return _child.size();
		}
		
		/**
		 * The first child matching both name and type wins.
		 */
		public ConnectionHolder getChild(String name, LEAF_TYPE type) {
			for (ConnectionHolder ch : _child) {
				if (ch.getName().equals(name) && ch.getType() == type) {
					return ch;
				}
			}
			return null;
		}

		public ConnectionHolder getChild(String name) {
			for (ConnectionHolder ch : _child) {
				if (ch.getName().equals(name)) {
					return ch;
				}
			}
			return null;
		}
		public int getChildIndex(String name) {
			for (int i = 0; i < _child.size(); i++) {
				ConnectionHolder ch = _child.get(i);
				if (ch.getName().equals(name)) {
					return i;
				}
			}
			return -1;
		}
		
		public ConnectionHolder getChild(int index) {
			if (index >= _child.size()) return null;
			return _child.get(index);
		}
		
		public void removeAllChild() {
			_child.clear();
		}
		
		public String getName() { return _name; }
		public SearchResult getResult() { return _result; }
		public LEAF_TYPE getType() { return _type; }
	    public String toString()
	    {
	    	return _name;
	    }

		/**
		 * Orders nodes by name; casting a non-holder argument throws ClassCastException.
		 */
		public int compareTo(Object o) {
			ConnectionHolder h = (ConnectionHolder) o;
			return _name.compareTo(h.getName());
		}

		public Icon getLeafIcon() {
			return getIcon();
		}

		public Icon getOpenIcon() {
			return getIcon();
		}

		public Icon getClosedIcon() {
			return getIcon();
		}
		
		/**
		 * All three NodeIconProvider methods return this icon. ROOT, CONNECTION and any unmatched
		 * type return _icon, read at call time, so a later setConnectionType change shows on the
		 * next repaint.
		 */
		private Icon getIcon() {
			if (_type == LEAF_TYPE.ROOT) {
				return _icon;
			}
			else if (_type == LEAF_TYPE.PROJECT) {
				return ICON_PROJECT;
			}
			else if (_type == LEAF_TYPE.FUNCTIONLIB) {
				return ICON_FUNCTIONLIB;
			}
			else if (_type == LEAF_TYPE.FLOW) {
				return ICON_FLOW;
			}
			else if (_type == LEAF_TYPE.FUNCTION) {
				return ICON_FUNCTION;
			}
			else if (_type == LEAF_TYPE.FUNCTION_OBJECT) {
				return ICON_FUNCTION_OBJECT;
			}
			else if (_type == LEAF_TYPE.COMPONENT) {
				return ICON_COMPONENT;
			}
			else if (_type == LEAF_TYPE.CONNECTION) {
				return _icon;
			}
			return _icon;
		}
	}
}
