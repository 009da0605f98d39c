/*
 * Menu action that backs up the binder file behind the current context, together with a comment
 * the user enters in a backup dialog. The binder and comment go to the application's backup
 * manager. It is enabled only for an opened, savable binder whose root is a home node. Enablement
 * is recomputed only on context switches, since stateChanged does nothing.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.backup.BackupDialog;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class BackupAction extends AbstractAction implements ApplicationListener {
	public BackupAction() {
		int mnemonicKey = KeyEvent.VK_B;

		putValue(Action.NAME,
				UI.POPUPMENU_BACKUP + "(" + (char) mnemonicKey + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("backup.png"));

		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp) Application.getInstance();
		FileNode node = ContextUtil.getRelatedFileNode(app.getCurrentContext());
		// The switchContext checks are repeated here, so an invocation without a qualifying file
		// does nothing whatever the enabled flag says.
		if (node instanceof BinderNode
				&& node.getRootContext() instanceof HomeNode && node.isOpened()
				&& node.canSave()) {
			BackupDialog dlg = new BackupDialog(app.getMainFrame(), node
					.getFilePath());

			try {
				dlg.setVisible(true);
				// isOK is read as soon as setVisible returns; a cancelled dialog ends the action
				// without a backup.
				if (!dlg.isOK())
					return;

				app.getBackupManager().backup(((BinderNode) node).getBinder(),
						dlg.getComment());
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			} finally {
				// Runs after success, cancel or an IOException from the backup, so the dialog is
				// released in each case.
				dlg.dispose();
			}
		}
	}

	public void stateChanged(ApplicationEvent e) {
	}

	public void switchContext(ApplicationEvent e) {
		FileNode node = ContextUtil.getRelatedFileNode((Context) e.getNewValue());
		setEnabled(node instanceof BinderNode
				&& node.getRootContext() instanceof HomeNode && node.isOpened()
				&& node.canSave());
	}
}
