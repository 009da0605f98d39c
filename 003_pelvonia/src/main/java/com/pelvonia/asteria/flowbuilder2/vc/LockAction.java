/*
 * Locks user-chosen files. It supplies FileSelectAction with the lock label and list kind 5, and
 * builds a Lock command carrying the dialog's message and steal-lock choice. Afterwards it shows
 * the result in LockDialog, then calls updateProjectReadOnlyStatus with false so that open binder
 * editors for locked files in the result become editable.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileCommand;
import com.pelvonia.asteria.vc.command.Lock;

import javax.swing.Action;

public class LockAction extends FileSelectAction {
	public LockAction(HomeNode hn, String filepath) {
		super(hn, filepath);
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcLock24.png"));
	}

	public LockAction(HomeNode hn, FileInfo[] files) {
		super(hn, files);
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcLock24.png"));
	}

	protected String getLabel() {
		return UI.LABEL_GET_LOCK;
	}

	protected int getListKind() {
		return 5;
	}

	/**
	 * The message and steal-lock flag come from the already disposed dialog; FileSelectAction adds
	 * the selected paths after this returns.
	 */
	protected FileCommand getCommand(FileSelectDialog dlg) {
		Lock command = new Lock();
		command.setMessage(dlg.getMessage());
		command.setStealLock(dlg.isStealLock());
		return command;
	}

	protected void postAction(FileCommand command, CommandResult result) {
		LockDialog dlg = new LockDialog(Application.getInstance().getMainFrame(), getLabel(), result);
		dlg.setVisible(true);
		dlg.dispose();

		// Readonly
		updateProjectReadOnlyStatus(result.getList(), false);
	}
}
