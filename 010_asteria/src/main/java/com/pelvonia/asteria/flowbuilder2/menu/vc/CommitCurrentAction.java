/*
 * Turns the commit command on or off through VersionControlUtil.isCommitEnabled, for one tree node
 * or the file pane's selection. When run, it builds a CommitAction for the home node and fires it
 * with the same event. The CommitAction gets either the node's file path, null when no file node
 * is selected, or every selected file.
 */
package com.pelvonia.asteria.flowbuilder2.menu.vc;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.vc.CommitAction;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlUtil;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.event.ActionEvent;

/**
 * バージョン管理の「現在」コミットアクションを起動するActionクラス。
 */
public class CommitCurrentAction extends AbstractVersionControlAction {

	public CommitCurrentAction(DesignerApp app) {
		super(app);
	}

	protected boolean calcEnabled(FileNode fn) {
		return VersionControlUtil.isCommitEnabled(fn);
	}

	protected boolean calcEnabled(FileInfo[] files) {
		return VersionControlUtil.isCommitEnabled(files);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileNode fn) {
		final String filepath = fn == null ? null : fn.getFilePath();
		new CommitAction(hn, filepath).actionPerformed(e);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileInfo[] files) {
		new CommitAction(hn, files).actionPerformed(e);
	}

}
