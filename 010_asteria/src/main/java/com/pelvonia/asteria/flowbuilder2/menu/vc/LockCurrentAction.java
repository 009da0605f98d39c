/*
 * Turns the lock command on or off through VersionControlUtil.isLockEnabled, for one tree node or
 * the file pane's selection. When run, it builds a LockAction for the home node and fires it with
 * the same event. The LockAction gets either the node's file path, null when no file node is
 * selected, or every selected file.
 */
package com.pelvonia.asteria.flowbuilder2.menu.vc;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.vc.LockAction;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlUtil;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.event.ActionEvent;

/**
 * バージョン管理の「現在」ロックアクションを起動するActionクラス。
 */
public class LockCurrentAction extends AbstractVersionControlAction {

	public LockCurrentAction(DesignerApp app) {
		super(app);
	}

	protected boolean calcEnabled(FileNode fn) {
		return VersionControlUtil.isLockEnabled(fn);
	}

	protected boolean calcEnabled(FileInfo[] files) {
		return VersionControlUtil.isLockEnabled(files);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileNode fn) {
		final String filepath = fn == null ? null : fn.getFilePath();
		new LockAction(hn, filepath).actionPerformed(e);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileInfo[] files) {
		new LockAction(hn, files).actionPerformed(e);
	}

}
