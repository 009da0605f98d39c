/*
 * Turns the log command on or off through VersionControlUtil.isLogEnabled, for one tree node or
 * the selected files. When run, it starts a LogAction for the home node with a single path, or
 * with null when no file node is selected.
 */
package com.pelvonia.asteria.flowbuilder2.menu.vc;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.vc.LogAction;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlUtil;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.event.ActionEvent;

/**
 * バージョン管理の「現在」ログアクションを起動するActionクラス。
 */
public class LogCurrentAction extends AbstractVersionControlAction {

	public LogCurrentAction(DesignerApp app) {
		super(app);
	}

	protected boolean calcEnabled(FileNode fn) {
		return VersionControlUtil.isLogEnabled(fn);
	}

	protected boolean calcEnabled(FileInfo[] files) {
		return VersionControlUtil.isLogEnabled(files);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileNode fn) {
		final String filepath = fn == null ? null : fn.getFilePath();
		new LogAction(hn, filepath).actionPerformed(e);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileInfo[] files) {
		// Only the first selected file's log is shown, so with four files selected three are
		// ignored; the base class calls this only with a non-empty array.
		final String filepath = files[0].getRelativePath();
		new LogAction(hn, filepath).actionPerformed(e);
	}

}
