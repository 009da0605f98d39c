/*
 * Revert variant of FileSelectAction: it supplies the icon, the label, list kind 4 and a fresh
 * Revert command. After the command runs, it shows message 1243 filled with the number of files
 * the command held.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileCommand;
import com.pelvonia.asteria.vc.command.Revert;

import javax.swing.AbstractAction;

public class RevertAction extends FileSelectAction {
	public RevertAction(HomeNode hn, String filepath) {
		super(hn, filepath);
		
		putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("vcRevert24.png"));
	}

	public RevertAction(HomeNode hn, FileInfo[] files) {
		super(hn, files);
		
		putValue(AbstractAction.SMALL_ICON, IconConstants.getImageIcon("vcRevert24.png"));
	}

	protected String getLabel() {
		return UI.LABEL_REVERT;
	}
	
	protected int getListKind() {
		return 4;
	}

	protected FileCommand getCommand(FileSelectDialog dlg) {
		return new Revert();
	}
	
	/**
	 * The count is taken from the command rather than from the result, so it reports how many
	 * files were submitted.
	 */
	protected void postAction(FileCommand command, CommandResult result) {
		MessageDialog.showMessage(1243, Integer.toString(command.getFileCount()));
	}
}
