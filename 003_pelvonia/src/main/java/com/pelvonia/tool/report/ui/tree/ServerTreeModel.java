/*
 * A Swing tree model whose fixed root lists ServerNode objects kept in a static list, so every
 * model instance and collectProfile share the same servers. Children below a server come from the
 * server node itself. The model keeps its own listener list in place of DefaultTreeModel's, its
 * fire methods notify those listeners in reverse registration order, and ServerNode reads the same
 * list to send its own events. addNode, removeNode, changeNode and structureChangedNode notify
 * listeners, the first two after changing the list; addInfoList and removeInfoList change it
 * silently.
 */
package com.pelvonia.tool.report.ui.tree;

import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.profile.UserProfile;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ServerTreeModel extends DefaultTreeModel{
	
	/**
	 * Static, so servers added through one model appear in every instance and in collectProfile.
	 */
	@SuppressWarnings("unchecked")
	private static List<ServerNode> _serverList = new ArrayList<ServerNode>();
	private EventListenerList _listenerList = new EventListenerList();

	/**
	 * Root node without a parent whose children are the server list.
	 */
	private static TreeNode _rootNode = new TreeNode(){
		@SuppressWarnings("unchecked")
		public Enumeration children() {
			// Enumerates a copy, so changes to the list during enumeration do not affect it.
			return new Vector<ServerNode>(_serverList).elements();
		}

		public boolean getAllowsChildren() {
			return true;
		}

		public TreeNode getChildAt(int childIndex) {
			return _serverList.get(childIndex);
		}

		public int getChildCount() {
			return _serverList.size();
		}

		public int getIndex(TreeNode node) {
			if (node instanceof ServerNode) {
				return _serverList.indexOf(node);
			} else {
				return 0;
			}
		}

		public TreeNode getParent() {
			return null;
		}

		public boolean isLeaf() {
			return false;
		}

	};

	/**
	 * Appends one node per given server to the shared list; a null or empty array adds none, and a
	 * second model appends its servers after the first model's.
	 */
	public ServerTreeModel(ServerInfo[] servers) { 
		super(_rootNode);
		if (servers != null && servers.length > 0) {
			int m = servers.length;
			ServerNode node = null;
			for (int i = 0; i < m; i++) {
				node = new ServerNode(this, _rootNode, servers[i]);
				_serverList.add(node);
			}
		}
	}

	/**
	 * Registers on this model's own list, which the overridden fire methods and ServerNode read.
	 */
	public void addTreeModelListener(TreeModelListener l) {
		_listenerList.add(TreeModelListener.class, l);
	}

	/**
	 * The root answers from the server list; any other TreeNode answers for itself, so a
	 * disconnected ServerNode gives no children.
	 */
	public Object getChild(Object parent, int index) {
		if (parent == _rootNode) {
			return _serverList.get(index);
		} else if (parent instanceof TreeNode) {
			return ((TreeNode) parent).getChildAt(index);
		} else {
			return null;
		}
	}

	public int getChildCount(Object parent) {
		if (parent == _rootNode) {
			return _serverList.size();
		} else if (parent instanceof TreeNode) {
			return ((TreeNode) parent).getChildCount();
		} else {
			return 0;
		}
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent == _rootNode) {
			return _serverList.indexOf(child);
		} else if (parent instanceof TreeNode) {
			return ((TreeNode) parent).getIndex((TreeNode) child);
		} else {
			return 0;
		}
	}

	public Object getRoot() {
		return _rootNode;
	}

	/**
	 * Only ConnectionNode is a leaf, so a server node stays expandable even while disconnected.
	 */
	public boolean isLeaf(Object node) {
		if (node instanceof ConnectionNode) {
			return true;
		} else {
			return false;
		}
	}

	public void removeTreeModelListener(TreeModelListener l) {
		_listenerList.remove(TreeModelListener.class, l);
	}

	/**
	 * Edits made in the tree view are ignored.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	public EventListenerList getEventListenerList() {
		return _listenerList;
	}

	public void addNode(ServerNode node) {
		TreePath path = new TreePath(_rootNode);
		// The index is taken before adding, which makes it the new node's position: with two
		// servers it is 2.
		int[] num = new int[1];

		num[0] = _serverList.size();

		Object[] o = new Object[1];
		o[0] = node;

		_serverList.add(node);

		fireTreeNodesInserted(_rootNode, path, num, o);
	}

	public void removeNode(ServerNode node) {
		TreePath path = new TreePath(_rootNode);
		int[] num = new int[1];
		// The index is taken before removing, since indexOf would not find the node afterwards.
		num[0] = _serverList.indexOf(node);

		Object[] o = new Object[1];
		o[0] = node;

		_serverList.remove(node);
		fireTreeNodesRemoved(_rootNode, path, num, o);
	}

	public void changeNode(ServerNode node) {
		TreePath path = new TreePath(_rootNode);
		int[] num = new int[1];
		num[0] = _serverList.indexOf(node);

		Object[] o = new Object[1];
		o[0] = node;

		// Only notifies; the list is left unchanged.
		fireTreeNodesChanged(_rootNode, path, num, o);
	}

	/**
	 * 트리의 구조가 바뀐것을 통지한다.
	 * @param node
	 */
	public void structureChangedNode(TreeNode node) {
		TreePath path = new TreePath(_rootNode);
		int[] num = new int[1];
		num[0] = _serverList.indexOf(node);

		Object[] o = new Object[1];
		o[0] = node;

		fireTreeStructureChanged(_rootNode, path, num, o);
	}

	/**
	 * Adds without any event; objects that are not ServerNode are ignored, and removeInfoList
	 * below works the same way.
	 */
	public void addInfoList(Object node) {
		if(node instanceof ServerNode){
			_serverList.add((ServerNode) node);
		}
	}

	public void removeInfoList(Object node) {
		if(node instanceof ServerNode){
			_serverList.remove((ServerNode) node);
		}
	}

	public void fireTreeNodesInserted(Object source, TreePath path, int[] childIndices, Object[] children) {
		TreeModelListener[] ls = getEventListenerList().getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}

		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		// Listeners are called from last registered to first, and the other fire methods use the
		// same order.
		for (int i = ls.length - 1; i >= 0; i--) {
			(ls[i]).treeNodesInserted(e);
		}
	}

	public void fireTreeNodesRemoved(Object source, TreePath path, int[] childIndices, Object[] children) {
		TreeModelListener[] ls = getEventListenerList().getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}

		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (int i = ls.length - 1; i >= 0; i--) {
			(ls[i]).treeNodesRemoved(e);
		}
	}

	public void fireTreeNodesChanged(Object source, TreePath path, int[] childIndices, Object[] children) {
		TreeModelListener[] ls = getEventListenerList().getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}

		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (int i = ls.length - 1; i >= 0; i--) {
			(ls[i]).treeNodesChanged(e);
		}
	}

	public void fireTreeStructureChanged(Object source, TreePath path, int[] childIndices, Object[] children) {
		TreeModelListener[] ls = getEventListenerList().getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}

		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (int i = ls.length - 1; i >= 0; i--) {
			(ls[i]).treeStructureChanged(e);
		}
	}

	/**
	 * Writes every server's current info, in list order, into the profile; an empty list leaves
	 * the profile's servers untouched.
	 */
	public static void collectProfile(UserProfile profile)
	{
		if (_serverList != null && _serverList.size() > 0)
		{
			int m = _serverList.size();

			ServerInfo[] servers = new ServerInfo[m];
			for (int i = 0; i < m; i++)
			{
				servers[i] = _serverList.get(i).getServerInfo();
			}
			profile.setServers(servers);
		}
	}

}
