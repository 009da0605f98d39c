/*
 * Menu action that adds a local directory to the tree as a home node. The user picks a directory,
 * and an existing root for the same directory is reconnected, or else a new root is added and
 * connected. File-system errors appear in an error dialog.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

public class ConnectDirectoryAction extends AbstractAction {
	public ConnectDirectoryAction() {
		int mnemonicKey = KeyEvent.VK_D;

		putValue(Action.NAME, UI.POPUPMENU_NEW_DIRECTORY
				+ "(" + (char) mnemonicKey + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
		putValue(Action.SMALL_ICON, IconConstants
				.getImageIcon("newfolder.png"));
	}

	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp)Application.getInstance();
		
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION)
        	return;
		File dir = chooser.getSelectedFile();
		// The chooser can return a path that does not exist or is not a directory; such a choice
		// is ignored without a message.
		if (dir != null && dir.exists() && dir.isDirectory()) {
			try {
				// The canonical form makes different spellings of one directory, such as a
				// relative and an absolute path, map to equal nodes, so getSameNode finds the
				// existing root.
				dir = dir.getCanonicalFile();
				LocalHomeNode node = new LocalHomeNode(dir);
				TreePane tree = app.getTreePane();
				FlowTreeModel model = tree.getTreeModel();
				LocalHomeNode sameNode = (LocalHomeNode) model.getSameNode(node);
				if (sameNode != null) {
					// An existing root that is already connected is left untouched.
					if (!sameNode.isConnected())
						sameNode.connect();
				} else {
					model.addRootContext(node);
					node.connect();
				}
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}
}
