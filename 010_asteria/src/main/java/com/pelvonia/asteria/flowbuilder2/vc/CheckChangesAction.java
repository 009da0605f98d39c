/*
 * Action that asks the home node's file manager for the version status below one path and shows
 * the result in a CheckChangesDialog. An IOException from that query is shown as an error dialog
 * instead, and no dialog opens.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileList;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CheckChangesAction extends AbstractAction {

	private HomeNode _hn;
	private String _filepath;

	public CheckChangesAction(HomeNode hn, String filepath) {
		super();
		putValue(Action.NAME, UI.LABEL_CHECK_CHANGES);
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcCheckChanges24.png"));

		_hn = hn;
		_filepath = filepath;
	}

	public void actionPerformed(ActionEvent e) {
		FileList list = new FileList();
		// Kind 7 is the same request CheckChangesDialog sends on refresh, here without setting the
		// remote-check flag.
		list.setKind(7);
		list.setFilePath(_filepath);

		FileManager fm = _hn.getFileManager();
		try {
			CommandResult result = fm.versionControl(list);
			CheckChangesDialog dlg = new CheckChangesDialog(
					Application.getInstance().getMainFrame(), UI.LABEL_CHECK_CHANGES,
					_hn, _filepath, result);
			// The dialog is modal, so setVisible returns only after it is closed, and dispose then
			// releases it.
			dlg.setVisible(true);
			dlg.dispose();
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}
}

// end of CheckChangesAction.java
