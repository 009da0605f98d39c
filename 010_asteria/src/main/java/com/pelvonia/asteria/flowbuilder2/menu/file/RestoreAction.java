/*
 * Offers the backups of one binder node for restore through a RestoreDialog. The backup list is
 * fetched from the BackupManager once, at construction, and the action is enabled only when that
 * list is non-empty.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.backup.BackupData;
import com.pelvonia.asteria.flowbuilder2.backup.BackupManager;
import com.pelvonia.asteria.flowbuilder2.backup.RestoreDialog;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RestoreAction extends AbstractAction {

	private BinderNode _node;
	private BackupData[] _files;

	public RestoreAction(BinderNode node) {
		super(UI.LABEL_RESTORE_BACKUP);
		_node = node;

		BackupManager bm = ((DesignerApp) Application.getInstance()).getBackupManager();
		_files = bm.getBackupFiles(node);
		setEnabled(_files != null && _files.length > 0);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Repeats the construction-time check, so a disabled action invoked anyway does nothing.
		if (_files == null || _files.length == 0) {
			return;
		}

		Application app = Application.getInstance();

		RestoreDialog dlg = new RestoreDialog(app.getMainFrame(), _node, _files);
		try {
			dlg.setVisible(true);
		} finally {
			// Disposed even if showing the dialog throws.
			dlg.dispose();
		}
	}
}
