/*
 * Tree model listener that attaches its stored BinderManagerListeners to each RootContext and its
 * HomeNodeListeners to each HomeNode inserted under the model. It detaches them again when those
 * nodes are removed. FlowTreeModel calls the package-level process methods directly for children
 * already present when the handler is added or removed. A listener added after registration
 * reaches only nodes inserted afterwards, since present nodes are not revisited.
 */
package com.pelvonia.asteria.flowbuilder2.tree;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * FlowTreeModel의 RootContext, HomeNode에 등록할 event listener를 한번에 모아넣을 class
 * 
 */
public class RootContextHandler implements TreeModelListener {
	/**
	 * Holds both listener kinds, told apart by the class key they were added under.
	 */
	private EventListenerList _listenerList = new EventListenerList();
	
	/**
	 * BinderManager의 변경/저장사항이 변한 경우, homenode의 상태가 바뀐경우
	 * 등에 대한 listener는 add method로 등록한다.
	 */
	public RootContextHandler() {
		super();
	}
	public RootContextHandler(BinderManagerListener l) {
		super();
		this.addBinderManagerListener(l);
	}
	public RootContextHandler(HomeNodeListener l) {
		super();
		this.addHomeNodeListener(l);
	}
	
	public void addBinderManagerListener(BinderManagerListener l) {
		_listenerList.add(BinderManagerListener.class, l);
	}
	public void addHomeNodeListener(HomeNodeListener l) {
		_listenerList.add(HomeNodeListener.class, l);
	}
	
	public void treeNodesInserted(TreeModelEvent e) {
		Object[] children = e.getChildren();
		if (children == null || children.length == 0) {
			return;
		}
		// A child that is both a RootContext and a HomeNode gets both treatments, since the checks
		// are independent.
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof RootContext) {
				processRootContext((RootContext)children[i], true);
			}
			if (children[i] instanceof HomeNode) {
				processHomeNode((HomeNode)children[i], true);
			}
		}
	}
	
	public void treeNodesRemoved(TreeModelEvent e) {
		Object[] children = e.getChildren();
		if (children == null || children.length == 0) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof RootContext) {
				processRootContext((RootContext)children[i], false);
			}
			if (children[i] instanceof HomeNode) {
				processHomeNode((HomeNode)children[i], false);
			}
		}
	}

	/**
	 * bInserted chooses between adding and removing every stored BinderManagerListener on rc; with
	 * none stored nothing happens.
	 */
	void processRootContext(RootContext rc, boolean bInserted) {
		BinderManagerListener[] ls = _listenerList.getListeners(BinderManagerListener.class);
		for (int i = 0; i < ls.length; i++) {
			BinderManagerListener l = ls[i];
			if (bInserted) {
				rc.addBinderManagerListener(l);
			} else {
				rc.removeBinderManagerListener(l);
			}
		}
	}
	void processHomeNode(HomeNode hn, boolean bInserted) {
		HomeNodeListener[] ls = _listenerList.getListeners(HomeNodeListener.class);
		for (int i = 0; i < ls.length; i++) {
			HomeNodeListener l = ls[i];
			if (bInserted) {
				hn.addHomeNodeListener(l);
			} else {
				hn.removeHomeNodeListener(l);
			}
		}
	}

	/**
	 * Change and structure events are ignored, so a reload neither reattaches nor detaches
	 * listeners.
	 */
	public void treeNodesChanged(TreeModelEvent e) {
	}

	public void treeStructureChanged(TreeModelEvent e) {
	}
}
