/*
 * Lock command: VersionControlUtil.isLockEnabled decides enablement for a node or a file array,
 * and each doAction builds a LockAction from the home node and the selection and calls it directly
 * with the incoming event.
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
 * 锁定
 * 
 */
public class LockCurrentAction extends AbstractVersionControlAction {

	public LockCurrentAction(DesignerApp app) {
		super(app);
	}

	protected boolean calcEnabled(FileNode fn, String vcType) {
		return VersionControlUtil.isLockEnabled(fn);
	}
	protected boolean calcEnabled(FileInfo[] files, String vcType) {
		return VersionControlUtil.isLockEnabled(files);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileNode fn) {
		String filepath = fn == null ? null : fn.getFilePath();
		new LockAction(hn,filepath).actionPerformed(e);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileInfo[] files) {
		// The full selected array goes to LockAction, unlike the single-path compare and log
		// commands.
		new LockAction(hn,files).actionPerformed(e);
	}
}
