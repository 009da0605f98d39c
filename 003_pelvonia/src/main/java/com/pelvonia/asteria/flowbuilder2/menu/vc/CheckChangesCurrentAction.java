/*
 * Compare-changes command: enablement asks VersionControlUtil.isCheckChangesEnabled, and both
 * action paths reduce the selection to one path string passed to a new CheckChangesAction.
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
 * 比较差异
 * 
 */
public class CheckChangesCurrentAction extends AbstractVersionControlAction {

	public CheckChangesCurrentAction(DesignerApp app) {
		super(app);
	}

	protected boolean calcEnabled(FileNode fn, String vcType) {
		return VersionControlUtil.isCheckChangesEnabled(fn);
	}
	protected boolean calcEnabled(FileInfo[] files, String vcType) {
		return VersionControlUtil.isCheckChangesEnabled(files);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileNode fn) {
		String filepath = fn == null ? null : fn.getFilePath();
		new CheckChangesAction(hn,filepath).actionPerformed(e);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileInfo[] files) {
		// Only the first selected file's relative path is used; index 0 exists because the base
		// class passes the array only when it is non-empty.
		String filepath=files[0].getRelativePath();
		new CheckChangesAction(hn,filepath).actionPerformed(e);
	}
}
