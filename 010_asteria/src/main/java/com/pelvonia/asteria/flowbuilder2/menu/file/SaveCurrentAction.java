/*
 * Save action with two targets. When the inspector pane is editing a ConnectionWrapper, a modified
 * connection is written back through the connection pane's controller. Otherwise the file node
 * related to the current context is saved and the frame content manager reset. Enablement follows
 * context switches and inspector changes; stateChanged ignores its events.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionPane;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneEvent;
import com.pelvonia.asteria.flowbuilder2.event.InspectorPaneListener;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class SaveCurrentAction extends AbstractAction implements ApplicationListener, InspectorPaneListener {

	public SaveCurrentAction() {
		int mnemonic = 'S';
		putValue(Action.NAME, UI.POPUPMENU_SAVE + "(" + (char) mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("save.png"));

		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		DesignerApp app = (DesignerApp) Application.getInstance();

		PropertyEditable pe = app.getInspectorPane().getPropertyEditable();

		// The inspector's selection takes priority over the current context, so a shown connection
		// is saved even while a file is open.
		if (pe instanceof ConnectionWrapper) {
			ConnectionWrapper cw = (ConnectionWrapper) pe;

			if (cw.isModified()) {
				ConnectionPane pane = app.getConnectionPane();
				try {
					pane.getController().updateConnection(cw);
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				}
			}
		} else {
			FileNode node = ContextUtil.getRelatedFileNode(app.getCurrentContext());
			// Nothing is saved unless the node exists, is opened and reports that it can save;
			// switchContext uses the same test to enable the action.
			if (node == null || !node.isOpened() || !node.canSave()) {
				return;
			}

			try {
				node.save();
				// The reset runs only after a successful save; an IOException skips it and is
				// shown instead.
				app.getFrameContentManager().reset();
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}

	@Override
	public void stateChanged(ApplicationEvent e) {
	}

	@Override
	public void switchContext(ApplicationEvent e) {
		FileNode node = ContextUtil.getRelatedFileNode((Context) e.getNewValue());
		setEnabled(node != null && node.isOpened() && node.canSave());
	}

	@Override
	public void propertyEditableChanging(InspectorPaneEvent e) {
	}

	@Override
	public void propertyEditableChanged(InspectorPaneEvent e) {
		// This listener only ever enables the action; disabling happens only in switchContext.
		if (e.getNewValue() instanceof ConnectionWrapper) {
			setEnabled(true);
		}
	}
}
