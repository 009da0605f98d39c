/*
 * Update command: VersionControlUtil.isUpdateEnabled decides enablement, and execution creates an
 * UpdateAction for the home node with either the tree node's path or the selected files and runs
 * it immediately.
 */
package com.pelvonia.asteria.flowbuilder2.menu.vc;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.vc.UpdateAction;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlUtil;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.event.ActionEvent;

/**
 * 更新
 * 
 */
public class UpdateCurrentAction extends AbstractVersionControlAction {

	public UpdateCurrentAction(DesignerApp app) {
		super(app);
	}

	protected boolean calcEnabled(FileNode fn, String vcType) {
		return VersionControlUtil.isUpdateEnabled(fn);
	}
	protected boolean calcEnabled(FileInfo[] files, String vcType) {
		return VersionControlUtil.isUpdateEnabled(files);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileNode fn) {
		// getFilePath is read only for a FileNode; any other tree selection gives a null path.
		String filepath = fn == null ? null : fn.getFilePath();
		new UpdateAction(hn,filepath).actionPerformed(e);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileInfo[] files) {
		new UpdateAction(hn,files).actionPerformed(e);
	}
}
