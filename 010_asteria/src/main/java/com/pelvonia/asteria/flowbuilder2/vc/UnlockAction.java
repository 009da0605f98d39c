/*
 * Unlock variant of FileSelectAction: it supplies the icon, the release-lock label, list kind 6
 * and a fresh Unlock command. After the command runs, it shows the result in a LockDialog.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileCommand;
import com.pelvonia.asteria.vc.command.Unlock;

import javax.swing.AbstractAction;

class UnlockAction extends FileSelectAction {
	public UnlockAction(HomeNode hn, String filepath) {
		super(hn, filepath);
		
		putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("vcUnlock24.png"));
	}

	public UnlockAction(HomeNode hn, FileInfo[] files) {
		super(hn, files);
		
		putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("vcUnlock24.png"));
	}

	protected String getLabel() {
		return UI.LABEL_RELEASE_LOCK;
	}
	
	protected int getListKind() {
		return 6;
	}

	protected FileCommand getCommand(FileSelectDialog dlg) {
		Unlock command = new Unlock();
		return command;
	}
	
	/**
	 * Shows the command result in a LockDialog on the main frame, titled with this action's label,
	 * and disposes it as soon as setVisible returns.
	 */
	protected void postAction(FileCommand command, CommandResult result) {
		// show result
		 LockDialog dlg = new LockDialog(Application.getInstance().getMainFrame()
				 				, getLabel(), result);
		 dlg.setVisible(true);
		 dlg.dispose();
	}
}
