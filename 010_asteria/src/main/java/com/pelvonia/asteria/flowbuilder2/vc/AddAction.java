/*
 * Version-control action that adds files, relying on FileSelectAction for the rest and supplying
 * only the label, list kind 1, an Add command and the closing message. Both constructors set the
 * same add icon; one takes a single path, the other an array of FileInfo.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.Add;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileCommand;

import javax.swing.Action;

public class AddAction extends FileSelectAction {

	public AddAction(HomeNode hn, String filepath) {
		super(hn, filepath);
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcAdd24.png"));
	}

	public AddAction(HomeNode hn, FileInfo[] files) {
		super(hn, files);
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcAdd24.png"));
	}

	protected String getLabel() {
		return UI.LABEL_ADD;
	}

	protected int getListKind() {
		return 1;
	}

	protected FileCommand getCommand(FileSelectDialog dlg) {
		return new Add();
	}

	protected void postAction(FileCommand command, CommandResult result) {
		// Shows a message filled with the command's file count as text.
		MessageDialog.showMessage(1242, Integer.toString(command.getFileCount()));
	}
}

// end of AddAction.java
