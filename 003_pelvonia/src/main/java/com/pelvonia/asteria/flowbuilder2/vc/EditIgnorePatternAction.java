/*
 * Lets the user view and replace the ignore pattern of one versioned directory. actionPerformed
 * reads the current pattern with a get command through the home node's file manager and shows it
 * in a PropertyEditDialog. On OK it writes the edited text back with a set command for the same
 * path and refreshes that path. Cancelling returns before anything is written. An IOException from
 * either command is shown in an error dialog.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.GetDirIgnoreProperty;
import com.pelvonia.asteria.vc.command.SetDirIgnoreProperty;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

class EditIgnorePatternAction extends AbstractAction {
	private static final String SVN_IGNORE = "svn:ignore";

	private HomeNode _hn;
	private String _filepath;

	public EditIgnorePatternAction(HomeNode hn, String filepath) {
		putValue(Action.NAME, UI.LABEL_EDIT_IGNORE_PATTERN);
		_hn = hn;
		_filepath = filepath;

		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcIgnore24.png"));
	}

	public void actionPerformed(ActionEvent e) {
		// プロパティを取得
		GetDirIgnoreProperty get = new GetDirIgnoreProperty();
		get.setFilePath(_filepath);

		FileManager fm = _hn.getFileManager();
		try {
			CommandResult result = fm.versionControl(get);
			// Only the first FileInfo in the result is read, so the get command must return at
			// least one entry. Its "ignore" property becomes the dialog's starting text.
			FileInfo info = (FileInfo)result.getList().get(0);
			String value = info.getProperty("ignore");

			PropertyEditDialog dlg = new PropertyEditDialog(
				Application.getInstance().getMainFrame(), UI.LABEL_EDIT_IGNORE_PATTERN,
				value, UI.DESC_EDIT_IGNORE_PATTERN);
			try {
				dlg.setVisible(true);
				if (!dlg.isOK()) {
					return;
				}
				value = dlg.getValue();
			}
			finally {
				dlg.dispose();
			}

			SetDirIgnoreProperty set = new SetDirIgnoreProperty();
			set.setFilePath(_filepath);
			set.setIgnorePattern(value);

			fm.versionControl(set);
			VersionControlUtil.refresh(_hn, _filepath);
		}
		catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}

}
