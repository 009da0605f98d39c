/*
 * Base for menu actions that run a version-control command on the current selection in the
 * designer. Enablement and execution share one gate, doCalcEnabled, which requires a selected tree
 * node whose root context is a connected HomeNode with version control. Under TARGET_FILE with
 * selected files in the file pane, subclasses get the FileInfo array overloads; otherwise they get
 * the selected tree node as a FileNode, or null when it is not one. Callers switch the source with
 * setTarget and refresh the enabled state with calcEnabled.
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

public abstract class AbstractVersionControlAction extends AbstractAction {
	/**
	 * 选中的节点
	 */
	public static final int TARGET_TREE = 1;
	/**
	 * 文件列表中选中的文件
	 */
	public static final int TARGET_FILE = 2;
	/**
	 * 目标，默认为TARGET_TREE
	 */
	private int _target = TARGET_TREE;
	/**
	 * Supplies the tree pane and file pane read on every enablement check and action; it is
	 * dereferenced without a null check.
	 */
	private DesignerApp _app;

	public AbstractVersionControlAction(DesignerApp app) {
		_app = app;
	}

	/**
	 * 设置目标
	 * 
	 * @param target {@linkplain #TARGET_TREE},{@linkplain #TARGET_FILE}
	 */
	public void setTarget(int target) {
		_target = target;
		// Recomputed at once so the enabled state matches the new target.
		calcEnabled();
	}

	/**
	 * 计算激活状态
	 */
	public void calcEnabled() {
		setEnabled(doCalcEnabled());
	}

	private boolean doCalcEnabled() {
		FlowTreeNode node = _app.getTreePane().getSelectedNode();
		if (node == null)
			return false;
		RootContext rc = TreeUtil.getRootContext(node);
		if (!(rc instanceof HomeNode))
			return false;
		HomeNode hn = (HomeNode) rc;
		if (!hn.isConnected() || !hn.isVersionControl()) {
			return false;
		}
		FileInfo[] files;
		// The file-pane selection wins only under TARGET_FILE with a non-empty array; a null or
		// empty selection falls through to the tree node.
		if (_target == TARGET_FILE && (files = _app.getFilePane().getSelectedFiles()) != null && files.length > 0) {
			return calcEnabled(files, hn.getVersionControlType());
		}
		FileNode fn = null;
		if (node instanceof FileNode) {
			fn = (FileNode) node;
		}
		return calcEnabled(fn, hn.getVersionControlType());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Re-checked here so the command never runs on a selection that no longer passes the gate;
		// a failing check drops the event silently.
		if (!doCalcEnabled())
			return;
		HomeNode hn = TreeUtil.getHomeNode(_app.getTreePane().getSelectedNode());
		FileInfo[] files;
		if (_target == TARGET_FILE && (files = _app.getFilePane().getSelectedFiles()) != null && files.length > 0) {
			doAction(e, hn, files);
			return;
		}
		FileNode fn = null;
		if (_app.getTreePane().getSelectedNode() instanceof FileNode) {
			fn = (FileNode) _app.getTreePane().getSelectedNode();
		}
		doAction(e, hn, fn);
	}
	
	/**
	 * 单个节点判断是否激活
	 * @param fn 节点，可能为null
	 * @param vcType
	 * @return
	 */
	protected abstract boolean calcEnabled(FileNode fn,String vcType);

	/**
	 * 多个节点判断是否激活
	 * @param files
	 * @param vcType
	 * @return
	 */
	protected abstract boolean calcEnabled(FileInfo[] files,String vcType);

	/**
	 * 作用于单个节点
	 * @param e event
	 * @param hn HomeNode
	 * @param fn FileNode
	 */
	protected abstract void doAction(ActionEvent e,HomeNode hn,FileNode fn);

	/**
	 * 作用于多个节点
	 * @param e event
	 * @param hn HomeNode
	 * @param files FileInfo filePath
	 */
	protected abstract void doAction(ActionEvent e,HomeNode hn,FileInfo[] files);
	
}
