/*
 * Add command: enablement defers to VersionControlUtil.isAddEnabled for either the single node or
 * the selected files, and execution builds an AddAction for the home node and runs it with the
 * same event.
 */
package com.pelvonia.asteria.flowbuilder2.menu.vc;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.vc.AddAction;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlUtil;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.event.ActionEvent;

/**
 * 添加
 * 
 */
public class AddCurrentAction extends AbstractVersionControlAction {

	public AddCurrentAction(DesignerApp app) {
		super(app);
	}

	protected boolean calcEnabled(FileNode fn, String vcType) {
		return VersionControlUtil.isAddEnabled(fn);
	}
	protected boolean calcEnabled(FileInfo[] files, String vcType) {
		return VersionControlUtil.isAddEnabled(files);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileNode fn) {
		// A null FileNode becomes a null path, which AddAction receives as is.
		String filepath = fn == null ? null : fn.getFilePath();
		new AddAction(hn,filepath).actionPerformed(e);
	}

	protected void doAction(ActionEvent e, HomeNode hn, FileInfo[] files) {
		new AddAction(hn,files).actionPerformed(e);
	}

}
