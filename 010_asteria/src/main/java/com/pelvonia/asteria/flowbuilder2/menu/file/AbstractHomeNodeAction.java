/*
 * Base for menu actions that act on a home node selected in the tree. It enables the action only
 * while the selection lies under a connected home node and no debugging runs. A selection change
 * finds the nearest home or directory ancestor and resolves its root context. It then hands that
 * root context to the adapter and recomputes the enabled flag. Connect, disconnect and application
 * state events recompute the flag as well.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeAdapter;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;

import javax.swing.AbstractAction;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public abstract class AbstractHomeNodeAction extends AbstractAction implements
		TreeSelectionListener, ApplicationListener {
	private HomeNodeAdapter _adapter = new Adapter();

	/**
	 * Both connection callbacks only recompute enablement, so the menu item follows the home node
	 * going online or offline.
	 */
	private class Adapter extends HomeNodeAdapter {
		public void connected(HomeNodeEvent e) {
			calcEnabled();
		}

		public void disconnected(HomeNodeEvent e) {
			calcEnabled();
		}
	}

	public void valueChanged(TreeSelectionEvent e) {
		_adapter.setRootContext(getRootContext());
		calcEnabled();
	}

	protected FlowTreeNode getTargetNode() {
		DesignerApp app = (DesignerApp) Application.getInstance();
		TreePane tree = app.getTreePane();

		// Climbs from the selected node through its parents; for a file inside a directory of a
		// home, the directory is returned, not the home. With nothing selected the loop never runs
		// and null comes back.
		for (FlowTreeNode node = tree.getSelectedNode(); node != null; node = node
				.getParent()) {
			if (node instanceof HomeNode || node instanceof DirectoryNode)
				return node;
		}
		return null;
	}

	protected RootContext getRootContext() {
		FlowTreeNode node = getTargetNode();
		return node == null ? null : TreeUtil.getRootContext(node);
	}

	protected boolean isEnabled(RootContext rc) {
		if (rc == null)
			return false;
		if (!(rc instanceof HomeNode))
			return false;

		HomeNode hn = (HomeNode) rc;
		return hn.isConnected();
	}

	/**
	 * Final so the debugging check cannot be dropped by subclasses, which may still override
	 * isEnabled with stricter rules.
	 */
	protected final void calcEnabled() {
		Application app = Application.getInstance();
		setEnabled(!app.isDebugging() && isEnabled(getRootContext()));
	}

	public void stateChanged(ApplicationEvent e) {
		calcEnabled();
	}

	public void switchContext(ApplicationEvent e) {
	}
}
