/*
 * Presents connection search results as a two-level tree model: the model object is the root and
 * each SearchResult becomes one ConnectionHolder leaf. setConnections replaces the leaves without
 * notifying listeners. refresh then takes the leaf icon from the controller's metadata for the
 * current type and fires a structure change from the root, so callers set data before refreshing.
 * A failed licence check during refresh leaves the earlier icon in place.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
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

class ConnectionHierarchyTreeModelViewList implements TreeModel {
	private static final Icon ICON_CONNECTION_ROOT = IconConstants.getImageIcon("connectionholder.png");

	/**
	 * Icon provider that returns the same image for all three states and shows the model's display
	 * name as its text.
	 */
	private NodeIconProvider CONNECTION = new NodeIconProvider() {

		public Icon getLeafIcon() {

			return ICON_CONNECTION_ROOT;
		}

		public Icon getOpenIcon() {

			return ICON_CONNECTION_ROOT;
		}

		public Icon getClosedIcon() {

			return ICON_CONNECTION_ROOT;
		}

		public String toString() {
			return getName();
		}

	};

	/**
	 * Uses the generic connection label until a name is set; setName(null) brings the label back.
	 */
	private String getName() {
		if (_name == null)
			return UI.LABEL_CONNECTION;
		else
			return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	private String _name = null;

	private ConnectionController _ctrl;
	/**
	 * Holds the leaves in the order of the search results; nothing here sorts them.
	 */
	private List<ConnectionHolder> _list = new ArrayList<ConnectionHolder>();

	/**
	 * Shared by every holder; stays null until a refresh with a non-null type passes the licence
	 * check.
	 */
	private Icon _icon;
	private EventListenerList _listenerList = new EventListenerList();

	public ConnectionHierarchyTreeModelViewList(ConnectionController ctrl) {
		_ctrl = ctrl;
	}

	public void refresh() {
		
		connectionLicenseCheck();
		fireTreeStructureChanged();
	}

	public void setConnections(List<SearchResult> searchResult) {
		_list.clear();
		for (SearchResult sr : searchResult) {
			_list.add(new ConnectionHolder(sr));
		}
	}

	private String _connectionType = null;

	public void setConnectionType(String type) {
		_connectionType = type;
	}

	/**
	 * Does nothing while no type is set; for a set type, the controller must return metadata,
	 * since licenseCheck reads it without a null check.
	 */
	private void connectionLicenseCheck() {
		if (_connectionType != null) {
			ConnectionMetaData meta = _ctrl.getMetaData(_connectionType);

			if (licenseCheck(meta) == false) {
				return;
			}

			_icon = meta.getIcon();
		}
	}
	
	/**
	 * Fails only when a licence is named, the application has a current root context with licence
	 * info, and that info lacks the licence; a missing context or missing info counts as licensed.
	 */
	private boolean licenseCheck( ConnectionMetaData meta ) {
		String license = meta.getRequiredLicense();
		if (!StringUtil.isEmpty(license)) {
			RootContext rootContext = Application.getInstance().getCurrentRootContext();
			if (rootContext != null) {
				LicenseInfo licenseInfo = rootContext.getLicenseInfo();
				if (licenseInfo != null) {
					if (licenseInfo.hasLicense(license) == false) {
						return false;
					}
				}
			}
		}	
		return true;
	}	

	public Object getRoot() {
		return this;
	}

	/**
	 * Returns null for any parent other than the root and for an empty list; an out-of-range index
	 * on a non-empty list throws from List.get.
	 */
	public Object getChild(Object parent, int index) {
		if (parent == this && _list.size() > 0) {
			return _list.get(index);
		} else
			return null;
	}

	public int getChildCount(Object parent) {
		if (parent == this)
			return _list.size();
		return 0;
	}

	/**
	 * leaf와 아닌 아이템을 선정한다.
	 */
	public boolean isLeaf(Object node) {
		if (node == this)
			return false;
		return true;
	}

	/**
	 * Passes the edited value on to the node if it is tree-editable.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		Object o = path.getLastPathComponent();
		if (o instanceof TreeEditable) {
			((TreeEditable) o).setValueByTree(newValue);
		}
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent == this) {
			return _list.indexOf(child);
		}
		return -1;
	}

	public void addTreeModelListener(TreeModelListener l) {
		_listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		_listenerList.remove(TreeModelListener.class, l);
	}

	public String toString() {
		return "Root"; 
	}

	/**
	 * Notifies listeners from the last registered to the first, passing the root as the changed
	 * path, so views reload every leaf.
	 */
	private void fireTreeStructureChanged() {
		TreeModelListener[] ls = _listenerList
				.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0)
			return;

		TreeModelEvent e = new TreeModelEvent(this, new TreePath(this));
		for (int i = ls.length - 1; i >= 0; --i) {
			ls[i].treeStructureChanged(e);
		}
	}

	/**
	 * The display text is built once in the constructor as
	 * project/flow/object1[/object2]/property, e.g. "P/F/Map1/x/conn", or "P/F/Map1/conn" when the
	 * second object name is empty.
	 */
	public class ConnectionHolder implements Comparable, NodeIconProvider {

		private static final String SEPARATOR = "/";
		private SearchResult _result;
		private String _name;

		public ConnectionHolder(SearchResult result) {
			_result = result;
			initResult();
		}

		private void initResult() {
			StringBuilder builder = new StringBuilder(_result.getProjectName())
			.append(SEPARATOR)
			.append(_result.getFlowName())
			.append(SEPARATOR)
			.append(_result.getObjectName1());
			String name2 = _result.getObjectName2();
			if (StringUtil.isEmpty(name2)==false) {
				builder.append(SEPARATOR).append(name2);
			}			
			builder.append(SEPARATOR).append(_result.getPropertyName());
			_name = builder.toString();
		}

		public String getName() {
			return _name;
		}

		public SearchResult getResult() {
			return _result;
		}

		public String toString() {
			return _name;
		}

		/**
		 * Orders holders by display text; comparing with an object that is not a holder throws
		 * ClassCastException.
		 */
		public int compareTo(Object o) {
			ConnectionHolder h = (ConnectionHolder) o;
			return _name.compareTo(h.getName());
		}

		/**
		 * Every holder returns the model's current _icon, so one refresh changes the icon of all
		 * leaves.
		 */
		public Icon getLeafIcon() {
			return _icon;
		}

		public Icon getOpenIcon() {
			return _icon;
		}

		public Icon getClosedIcon() {
			return _icon;
		}
	}

	
	

}
