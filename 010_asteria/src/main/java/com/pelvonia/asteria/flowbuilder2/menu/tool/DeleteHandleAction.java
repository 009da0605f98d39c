/*
 * Base for buttons in the external library dialog that change the state of selected files.
 * Subclasses decide which selected entries qualify and what state to write. This class sends the
 * updated map for the current directory to the server, refreshes the dialog with the server's
 * reply and shows the reboot message. When no selected entry qualifies, the error code given to
 * the constructor is shown instead and nothing is sent.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

abstract class DeleteHandleAction implements ActionListener {
	private ExtLibDialog _dialog;
	private int _errorCode;
	public DeleteHandleAction(ExtLibDialog dialog, int errorCode) {
		_dialog = dialog;
		_errorCode = errorCode;
	}

	public void actionPerformed(ActionEvent event) {
		String dirName = _dialog.getExternalDirName();
		// setItemState writes into this per-directory map, and the whole map is then sent as the
		// directory's new state.
		Map<String, Integer> info = _dialog.getExternalDirInfo().get(dirName);
		boolean exists = false;
		// Selected list values are map entries of file name to state; entries that fail isItem are
		// left out of the update.
		for (Object value : _dialog.getExternalFileList().getSelectedValues()) {
			Map.Entry<String, Integer> data = (Map.Entry<String, Integer>)value;
			if (isItem(data)) {
				setItemState(info, data);
				exists = true;
			}
		}
		try {
			if (exists) {
				Map<String, Map<String, Integer>> dirInfo =
					_dialog.getClient().setExternalLibraryDirInfo(dirName, info);
				// The server reply holds info for each directory; only the entry for the current
				// directory is passed back to the dialog.
				_dialog.changeDir(dirName, dirInfo.get(dirName));
				_dialog.showRebootMessage();
			} else {
				MessageDialog.showError(_errorCode);
			}
		} catch (AsteriaClientException e) {
			MessageDialog.showError(e);
		}
	}
	
	protected abstract boolean isItem(Map.Entry<String, Integer> data);

	protected abstract void setItemState(Map<String, Integer> info, Map.Entry<String, Integer> data);
}
