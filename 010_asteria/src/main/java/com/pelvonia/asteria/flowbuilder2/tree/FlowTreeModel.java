/*
 * Acts both as the Swing TreeModel and as the root FlowTreeNode, whose children are RootContexts
 * kept in one list with the single HistoryContext, if any, last. Adding, inserting or removing a
 * context updates the list, links or unlinks the context's tree model and then fires the matching
 * TreeModelEvent. Other code reports changes through nodeChanged, nodesWereInserted and the like,
 * which fire only for nodes whose parent chain reaches this model. RootContextHandlers are
 * ordinary listeners that are also replayed over the current children when added or removed.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.swing.tree.TreeEditable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * 1. TreeModel
 * 2. RootContext 추가/삭제
 * 3. changed/inserted/removed fire
 * 
 */
public class FlowTreeModel implements TreeModel, FlowTreeNode {
	/**
	 * @param node : 이 node 또는 그 상위 node 중 FlowTreeModel을 찾는다.
	 * @return : 찾지 못한 경우 null
	 */
	public static FlowTreeModel getModel(FlowTreeNode node) {
		// Walks up the parent chain, so a node whose chain ends without reaching a model yields
		// null.
		while (node != null) {
			if (node instanceof FlowTreeModel) {
				return (FlowTreeModel)node;
			} else {
				node = node.getParent();
			}
		}
		return null;
	}

	private EventListenerList _listenerList = new EventListenerList();
	/**
	 * Children of the root in display order; a list index is exactly the index reported in tree
	 * events.
	 */
	private List _list = new ArrayList();
	private HistoryContext _history = null;  // HistoryContext를 제일 뒤에 둔다.

	/**
	 * tree struct는 항상 RootContext, HomeNode입니다.
	 */
	public void addRootContextHandler(RootContextHandler h) {
		// The handler is registered first and then told about the children already present, so it
		// handles each context once whether it existed before or is inserted later.
		this.addTreeModelListener(h);
		for (int i = 0; i < this.getChildCount(); i++) {
			Object o = this.getChild(i);
			if (o instanceof RootContext) {
				h.processRootContext((RootContext)o, true);
			}
			if (o instanceof HomeNode) {
				h.processHomeNode((HomeNode)o, true);
			}
		}
	}
	public void removeRootContextHandler(RootContextHandler h) {
		// Mirrors the add: existing children get a removal call so the handler's listeners are
		// detached from them.
		this.removeTreeModelListener(h);
		for (int i = 0; i < this.getChildCount(); i++) {
			Object o = this.getChild(i);
			if (o instanceof RootContext) {
				h.processRootContext((RootContext)o, false);
			}
			if (o instanceof HomeNode) {
				h.processHomeNode((HomeNode)o, false);
			}
		}
	}
	public void addRootContext(RootContext context) {
		if (context instanceof HistoryContext) {
			if (_history != null) {
				// Only one HistoryContext may be added; a second one is refused.
				throw new IllegalStateException();
			}
			_history = (HistoryContext)context;
			_list.add(context);
			// The context is linked to this model before the event, so handlers receive it already
			// attached.
			context.setTreeModel(this);
			this.nodesWereInserted(this, new int[] { _list.size() - 1});
		} else {
			// index를 patch한다.
			int idx = _list.size();
			// Non-history contexts go just before the HistoryContext, e.g. [A, B, H] gets C at
			// index 2 giving [A, B, C, H]; without a history it is appended.
			if (_history != null) {
				idx--;
			}
			_list.add(idx, context);
			context.setTreeModel(this);
			this.nodesWereInserted(this, new int[] { idx });
		}
	}
	/**
	 * Places newContext at belowContext's position, pushing that one down: [A, B, H] with
	 * belowContext B becomes [A, C, B, H]. An unknown belowContext or a HistoryContext is refused.
	 */
	public void insertRootContext(RootContext newContext, RootContext belowContext) {
		if (newContext instanceof HistoryContext) {
			throw new IllegalStateException();
		}
		int idx = _list.indexOf(belowContext);
		if (idx == -1) {
			throw new IllegalStateException();
		}
		_list.add(idx, newContext);
		newContext.setTreeModel(this);
		
		this.nodesWereInserted(this, new int[] { idx });
	}
	public void removeRootContext(RootContext context) {
		// The index is taken before removal so the event reports the position the context
		// occupied; _history is cleared even when the context was not in the list.
		int idx = _list.indexOf(context);
		if (idx != -1) {
			_list.remove(context);
			context.setTreeModel(null);
			this.nodesWereRemoved(this, new int[] { idx}, new Object[] { context });
		}

		if (context == _history) {
			_history = null;
		}
	}
	/**
	 * node와 same RootContext를 리턴한다.
	 * 이미 open(register된)된 RootContext를 활성화 하기 위함이다.
	 * @param node
	 * @return
	 */
	public RootContext getSameNode(RootContext node) {
		// Matches by equals, not identity, so a newly built context equal to an open one returns
		// the open instance.
		for (int i = 0; i < _list.size(); i++) {
			RootContext rc = (RootContext)_list.get(i);
			if (node.equals(rc)) {
				return rc;
			}
		}
		return null;
	}
	
	public FlowTreeNode getParent() {
		return null;
	}
	
	public Object getChild(int idx) {
		return _list.get(idx);
	}

	public int getChildCount() {
		return _list.size();
	}
	
	public int indexOf(Object o) {
		return _list.indexOf(o);
	}
	
	public boolean isLeaf() {
		return false;
	}
	
	public Object getRoot() {
		return this;
	}
	
	/**
	 * JTree queries delegate to the FlowTreeNode; any other object counts as a leaf with no
	 * children.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null) {
			return -1;
		}
		return (parent instanceof FlowTreeNode) ? ((FlowTreeNode)parent).indexOf(child) : -1;
	}
	
	public Object getChild(Object parent, int idx) {
		return (parent instanceof FlowTreeNode) ? ((FlowTreeNode)parent).getChild(idx) : null;
	}
	
	public int getChildCount(Object parent) {
		return (parent instanceof FlowTreeNode) ? ((FlowTreeNode)parent).getChildCount() : 0;
	}
	
	public boolean isLeaf(Object node) {
		return (node instanceof FlowTreeNode) ? ((FlowTreeNode)node).isLeaf() : true;
	}
	
	public void addTreeModelListener(TreeModelListener l) {
		_listenerList.add(TreeModelListener.class, l);
	}
	
	public void removeTreeModelListener(TreeModelListener l) {
		_listenerList.remove(TreeModelListener.class, l);
	}
	
	public void valueForPathChanged(TreePath path, Object newValue) {
		Object o = path.getLastPathComponent();
		// Only TreeEditable nodes take the edited value; no change event is fired here.
		if (o instanceof TreeEditable) {
			((TreeEditable)o).setValueByTree(newValue);
		}
	}
	
	/**
	 * @return : @node가 이 model 자신이거나 그 디센던트인지 리턴한다.
	 */
	public boolean isDescendant(FlowTreeNode node) {
		// Ancestors are compared by identity; a null node or a chain ending elsewhere gives false.
		while (node != null) {
			if (node == this) {
				return true;
			}
			node = node.getParent();
		}
		return false;
	}
	
	public void nodeChanged(FlowTreeNode node) {
		if (! isDescendant(node)) {
			return;
		}
		// A node is reported as a changed child of its parent; the root has no parent and is
		// reported with null indices; a node its parent cannot find fires nothing.
		FlowTreeNode parent = node.getParent();
		if (parent != null) {
			int idx = parent.indexOf(node);
			if (idx != -1) {
				int[] cIndices = { idx };
				nodesChanged(parent, cIndices);
			}
		} else if (node == this) {
			nodesChanged(node, null);
		}
	}
	
	/**
	 * @param node
	 * @param cIndices : node의 child node의 index를 넘겨준다.
	 * 					 null인 경우 node가 root일 때만 root의 change를 fire한다.
	 * 					 0-length의 경우 fire하지 않는다.
	 */
	public void nodesChanged(FlowTreeNode node, int[] cIndices) {
		if (! isDescendant(node)) {
			return;
		}
		if (cIndices != null) {
			if (cIndices.length > 0) {
				Object[] children = new Object[cIndices.length];
				for (int i = 0; i < cIndices.length; i++) {
					children[i] = node.getChild(cIndices[i]);
				}
				fireTreeNodesChanged(this, getPathToRoot(node), cIndices, children);
			}
		} else if (node == this) {
			fireTreeNodesChanged(this, getPathToRoot(node), null, null);
		}
	}
	
	/**
	 * Children are read back from node at the given indices, so call this after the insertion is
	 * made; null or empty indices fire nothing.
	 */
	public void nodesWereInserted(FlowTreeNode node, int[] cIndices) {
		if (isDescendant(node)) {
			if (cIndices != null && cIndices.length != 0) {
				Object[] children = new Object[cIndices.length];
				for (int i = 0; i < cIndices.length; i++) {
					children[i] = node.getChild(cIndices[i]);
				}
				fireTreeNodesInserted(this, getPathToRoot(node), cIndices, children);
			}
		}
	}
	
	/**
	 * The removed children come from the caller because node no longer holds them; an empty index
	 * array still fires, only null is skipped.
	 */
	public void nodesWereRemoved(FlowTreeNode node, int[] cIndices, Object[] children) {
		if (isDescendant(node)) {
			if (cIndices != null) {
				fireTreeNodesRemoved(this, getPathToRoot(node), cIndices, children);
			}
		}
	}
	
	public void nodeStructureChanged(FlowTreeNode node) {
		if (isDescendant(node)) {
			// Structure-change events carry no indices, so listeners rebuild everything under the
			// path.
			fireTreeStructureChanged(this, getPathToRoot(node), null, null);
		}
	}
	/**
	 * 이 tree structure를 매우 갈아엎을정도로 바꾼다.
	 * 이 method로 reload하면 tree는 collapse될것이다. 
	 */
	public void reload() {
		reload(this);
	}
	/**
	 * @param node : parm 'node' 및 그 하위노드까지가 여기에 해당할 것이다.
	 */
	public void reload(FlowTreeNode node) {
		// Same event as nodeStructureChanged; reload() passes the root, so the whole tree is
		// rebuilt.
		if (isDescendant(node)) {
			fireTreeStructureChanged(this, getPathToRoot(node), null, null);
		}
	}

	/**
	 * If @node is the root of this tree, returns a TreePath containing
	 * only the root. Otherwise, parent is assumed to be in the tree and the
	 * TreePath returned will contain all the FlowTreeNodes from the root
	 * to node, inclusive. 
	 * @param node
	 * @return
	 */
	public TreePath getPathToRoot(FlowTreeNode node) {
		// Other nodes are walked up to their topmost parent and the list is reversed, e.g.
		// file→rc→model gives [model, rc, file]. No node gives no path (null), as callers test.
		if (node == null) return null;
		if (node == this) {
			return new TreePath(node);
		}
		ArrayList list = new ArrayList();
		while (node != null) {
			list.add(node);
			node = node.getParent();
		}
		Object[] ret = new Object[list.size()];
		int idx = 0;
		for (int i = list.size() - 1; i >= 0 ; i--) {
			ret[idx++] = list.get(i);
		}
		return new TreePath(ret);
	}
		
	private void fireTreeNodesChanged(Object source, TreePath path, int[] cIndices, Object[] children) {
		// Listeners run last-registered first, and no event is built when nobody listens; the
		// other fire methods follow the same pattern.
		TreeModelListener[] ls = _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}
		TreeModelEvent e = new TreeModelEvent(source, path, cIndices, children);
		for (int i = ls.length - 1; i >= 0; i--) {
			ls[i].treeNodesChanged(e);
		}
	}
	private void fireTreeNodesInserted(Object source, TreePath path, int[] cIndices, Object[] children) {
		TreeModelListener[] ls = _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}
		TreeModelEvent e = new TreeModelEvent(source, path, cIndices, children);
		for (int i = ls.length - 1; i >= 0; i--) {
			ls[i].treeNodesInserted(e);
		}
	}
	private void fireTreeNodesRemoved(Object source, TreePath path, int[] cIndices, Object[] children) {
		TreeModelListener[] ls = _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}
		TreeModelEvent e = new TreeModelEvent(source, path, cIndices, children);
		for (int i = ls.length - 1; i >= 0; i--) {
			ls[i].treeNodesRemoved(e);
		}
	}
	private void fireTreeStructureChanged(Object source, TreePath path, int[] cIndices, Object[] children) {
		TreeModelListener[] ls = _listenerList.getListeners(TreeModelListener.class);
		if (ls == null || ls.length == 0) {
			return;
		}
		TreeModelEvent e = new TreeModelEvent(source, path, cIndices, children);
		for (int i = ls.length - 1; i >= 0; i--) {
			ls[i].treeStructureChanged(e);
		}
	}
}
