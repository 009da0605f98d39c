/*
 * Turns the check-changes command on or off through VersionControlUtil.isCheckChangesEnabled, for
 * one tree node or the selected files. When run, it starts a CheckChangesAction for the home node
 * with a single path, or with null when no file node is selected.
 */
package com.pelvonia.asteria.flowbuilder2.menu.vc;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.vc.CheckChangesAction;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlUtil;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.event.ActionEvent;

/**
 * バージョン管理の「現在」チェック・チェンジズアクションを起動するActionクラス。
 */
public class CheckChangesCurrentAction extends AbstractVersionControlAction {

	public CheckChangesCurrentAction(DesignerApp app) {
		super(app);
	}

	protected boolean calcEnabled(FileNode fn) {
		return VersionControlUtil.isCheckChangesEnabled(fn);
	}

	protected boolean calcEnabled(FileInfo[] files) {
		return VersionControlUtil.isCheckChangesEnabled(files);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileNode fn) {
		final String filepath = fn == null ? null : fn.getFilePath();
		new CheckChangesAction(hn, filepath).actionPerformed(e);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileInfo[] files) {
		// Only the first selected file is checked, so with three files selected the other two are
		// ignored; the base class calls this only with a non-empty array.
		final String filepath = files[0].getRelativePath();
		new CheckChangesAction(hn, filepath).actionPerformed(e);
	}

}
