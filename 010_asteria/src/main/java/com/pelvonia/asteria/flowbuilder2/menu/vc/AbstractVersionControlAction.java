/*
 * Base class for version-control menu actions that work on either the selected tree node or the
 * files selected in the file pane, as chosen by setTarget. Enabling needs a selected tree node
 * whose root context is a connected, version-controlled HomeNode, and the subclass then decides
 * through its calcEnabled overloads. actionPerformed repeats that check before calling doAction,
 * so a stale enabled state runs nothing. In file mode a null or empty file selection falls back to
 * the tree node, which is passed as null when it is not a FileNode.
 */
package com.pelvonia.asteria.flowbuilder2.menu.vc;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * バージョン管理に関するアクション基本クラス。
 */
public abstract class AbstractVersionControlAction extends AbstractAction {

	public static final int TARGET_TREE = 1;
	public static final int TARGET_FILE = 2;

	private int _target = TARGET_TREE;
	private DesignerApp _app;

	public AbstractVersionControlAction(DesignerApp app) {
		_app = app;
	}

	public void setTarget(int n) {
		_target = n;
		// Changing the target recomputes the enabled state at once, since the file check and the
		// tree check can disagree.
		calcEnabled();
	}

	public void calcEnabled() {
		setEnabled(doCalcEnabled());
	}

	private boolean doCalcEnabled() {
		final FlowTreeNode node = _app.getTreePane().getSelectedNode();
		if(node == null)
			return false;
		RootContext rc = TreeUtil.getRootContext(node);
		if(!(rc instanceof HomeNode))
			return false;
		HomeNode hn = (HomeNode)rc;
		if(!(hn.isConnected() && hn.isVersionControl()))
			return false;
		// File mode uses the file pane only when it has a selection; otherwise it falls through to
		// the tree-node check below.
		if(_target == TARGET_FILE) {
			FileInfo[] files = _app.getFilePane().getSelectedFiles();
			if(files != null && files.length > 0)
				return calcEnabled(files);
		}
		FileNode fn = null;
		if(node instanceof FileNode)
			fn = (FileNode)node;
		return calcEnabled(fn);
	}

	public void actionPerformed(ActionEvent e) {
		if(! doCalcEnabled())
			return;
		final HomeNode hn = TreeUtil.getHomeNode(_app.getTreePane().getSelectedNode());
		if(_target == TARGET_FILE) {
			FileInfo[] files = _app.getFilePane().getSelectedFiles();
			if(files != null && files.length > 0) {
				doAction(e, hn, files);
				return;
			}
		}
		FileNode fn = null;
		if(_app.getTreePane().getSelectedNode() instanceof FileNode)
			fn = (FileNode)_app.getTreePane().getSelectedNode();
		doAction(e, hn, fn);
	}

	protected abstract boolean calcEnabled(FileNode fn);

	protected abstract boolean calcEnabled(FileInfo[] files);

	protected abstract void doAction(ActionEvent e, HomeNode hn, FileNode fn);

	protected abstract void doAction(ActionEvent e, HomeNode hn, FileInfo[] files);

}
