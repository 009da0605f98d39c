/*
 * Log command: enablement asks VersionControlUtil.isLogEnabled, and both entry points pass exactly
 * one path to a new LogAction, so a multi-file selection is reduced to one path.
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
 * 日志
 * 
 */
public class LogCurrentAction extends AbstractVersionControlAction {

	public LogCurrentAction(DesignerApp app) {
		super(app);
	}

	protected boolean calcEnabled(FileNode fn, String vcType) {
		return VersionControlUtil.isLogEnabled(fn);
	}

	protected boolean calcEnabled(FileInfo[] files, String vcType) {
		return VersionControlUtil.isLogEnabled(files);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileNode fn) {
		String filepath = fn == null ? null : fn.getFilePath();
		new LogAction(hn,filepath).actionPerformed(e);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileInfo[] files) {
		// The first element's relative path stands for the whole selection; the array is non-empty
		// here because the base class checks its length before calling.
		String filepath=files[0].getRelativePath();
		new LogAction(hn,filepath).actionPerformed(e);
	}
}
