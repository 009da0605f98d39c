/*
 * Commit command: enablement comes from VersionControlUtil.isCommitEnabled, and execution creates
 * a CommitAction for the home node with either one path or the whole file array, then runs it with
 * the originating event.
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
 * 提交
 * 
 */
public class CommitCurrentAction extends AbstractVersionControlAction {

	public CommitCurrentAction(DesignerApp app) {
		super(app);
	}

	protected boolean calcEnabled(FileNode fn, String vcType) {
		return VersionControlUtil.isCommitEnabled(fn);
	}
	protected boolean calcEnabled(FileInfo[] files, String vcType) {
		return VersionControlUtil.isCommitEnabled(files);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileNode fn) {
		// When the tree selection is not a FileNode, the path passed to CommitAction is null.
		String filepath = fn == null ? null : fn.getFilePath();
		new CommitAction(hn,filepath).actionPerformed(e);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileInfo[] files) {
		new CommitAction(hn,files).actionPerformed(e);
	}

}
