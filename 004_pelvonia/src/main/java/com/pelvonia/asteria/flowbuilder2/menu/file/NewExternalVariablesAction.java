/*
 * Creates a new external-variables file (.xvar) under the selected directory or home root of a
 * connected HomeNode. Root access is first gated by a license check. A unique ExVar file name is
 * proposed, the definition is edited in an ExternalVariablesDialog, and the result is added to the
 * tree as a saved ExternalVariablesNode, which is then selected.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileUtil;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class NewExternalVariablesAction extends AbstractHomeNodeAction {

	public NewExternalVariablesAction() {
		super();

		int mnemonic = 'V';
		putValue(NAME, UI.NEW_EXTERNAL_VARIABLES + "(" + (char) mnemonic + ")");
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("newExvar.png"));

		setEnabled(false);
	}

	/**
	 * Same rule as the other creation actions: license info that lacks the license disables the
	 * action, and a read-only root disables it too.
	 */
	public boolean isEnabled(RootContext rc) {
		LicenseInfo info = null;
		if (rc != null) {
			info = rc.getLicenseInfo();
			if (info != null && !info.hasLicense(getLicenseString())) {
				return false;
			}
		}
		return super.isEnabled(rc) && !rc.isReadOnly();
	}

	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp) Application.getInstance();
		TreePane tree = app.getTreePane();

		FlowTreeNode target = getTargetNode();
		if (target == null)
			return;

		RootContext rc = TreeUtil.getRootContext(target);

		// Targets under a root that is not a connected HomeNode are ignored silently.
		if (rc instanceof HomeNode && ((HomeNode) rc).isConnected()) {
			HomeNode home = (HomeNode) rc;

			LicenseInfo info = home.getLicenseInfo();
			if (info != null) {
				if (!info.hasLicense("plan-standard")) {
					Application.getInstance().getHintManager().showHint("fileOpenNoLicense");
					return;
				}
			}

			// Built before the try so that the finally block can always dispose it, including
			// after an I/O error.
			ExternalVariablesDialog dlg =
				new ExternalVariablesDialog(app.getMainFrame(), UI.NEW_EXVAR_DIALOG, rc);
			try {
				String dir = null;
				if (target instanceof DirectoryNode) {
					dir = ((DirectoryNode) target).getFilePath();
				}

				// A returned "ExVar3.xvar" gives the default variable-set name "ExVar3".
				String exvarFileName = FileUtil.getUniqueFileName(home.getFileManager(), "ExVar", ".xvar");
				String exvarName = exvarFileName.substring(0, exvarFileName.lastIndexOf('.'));

				// dir stays null when the target is the home root rather than a directory.
				dlg.setup(dir, exvarFileName, exvarName);

				UIUtil.showWindowFitOntoScreen(dlg);
				if (!dlg.isOK())
					return;
				ExternalVariables ev = dlg.getExternalVariables();
				// An OK result without variables ends the action without creating a node.
				if (ev == null)
					return;

				// The node is attached under the target and inserted into the home before being
				// saved and closed. It stays in the tree after close and is then selected.
				ExternalVariablesNode node = new ExternalVariablesNode(home, ev.getFilePath(), ev);
				node.setParent(target);

				home.insertNode(target, node);
				node.save();
				node.close();

				tree.setSelectedNode(node, true);

			} catch (IOException ex) {
				MessageDialog.showError(ex);

			} finally {
				dlg.dispose();
			}
		}
	}

	private String getLicenseString() {
		return "plan-standard";
	}

}
