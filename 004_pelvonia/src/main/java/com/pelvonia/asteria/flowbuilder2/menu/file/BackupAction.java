/*
 * Backs up the binder that is open in the current context. The menu item starts disabled. Each
 * context switch enables it only when the related file node is a BinderNode that is opened and
 * savable and whose root context is a HomeNode. When fired, it shows a BackupDialog for the node's
 * file path. On OK it passes the binder and the entered comment to the application's backup
 * manager.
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
import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

public class BackupAction
	extends AbstractAction
	implements ApplicationListener {

    public BackupAction() {
		super();

		// One character serves as both the label suffix and the mnemonic key, so the label reads
		// as the backup text followed by "(B)".
		int mnemonic = 'B';
		putValue(NAME, UI.POPUPMENU_BACKUP + "(" + (char) mnemonic + ")");
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("backup.png"));

		setEnabled(false);
	}

    public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp) Application.getInstance();

		FileNode fileNode = ContextUtil.getRelatedFileNode(app.getCurrentContext());
		// Repeats the enablement test from switchContext against the current context, so a call
		// that arrives without a matching context switch does nothing.
		if (!(fileNode instanceof BinderNode) || !(fileNode.getRootContext() instanceof HomeNode) || !fileNode.isOpened()
			|| !fileNode.canSave())
			return;

		BackupDialog dlg = new BackupDialog(app.getMainFrame(), fileNode.getFilePath());
		try {
			UIUtil.showWindowFitOntoScreen(dlg);

			if (!dlg.isOK())
				return;

			app.getBackupManager().backup(((BinderNode) fileNode).getBinder(), dlg.getComment());

		} catch (IOException ex) {
			MessageDialog.showError(ex);
		} finally {
			// Disposing in finally releases the dialog on cancel, on success and after an
			// IOException from the backup.
			dlg.dispose();
		}
	}

	/**
	 * Left empty, so the enabled state changes only on context switches, not on other application
	 * state changes.
	 */
	public void stateChanged(ApplicationEvent evt) {
	}

    public void switchContext(ApplicationEvent evt) {
		FileNode open = ContextUtil.getRelatedFileNode((Context) evt.getNewValue());
		setEnabled(open instanceof BinderNode && open.getRootContext() instanceof HomeNode && open.isOpened()
			&& open.canSave());
	}
}
