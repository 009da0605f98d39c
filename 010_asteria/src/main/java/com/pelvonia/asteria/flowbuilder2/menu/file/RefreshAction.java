/*
 * Action that reloads the file pane by calling refresh(true) on its FileTableModel; it sets an
 * icon and tooltip but no name of its own.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.file.FileTableModel;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RefreshAction extends AbstractHomeNodeAction {

	public RefreshAction() {
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("refresh.png"));
		putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REFRESH);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The application instance is cast to DesignerApp, which owns the file pane.
		DesignerApp app = (DesignerApp) Application.getInstance();
		FileTableModel model = app.getFilePane().getModel();
		model.refresh(true);
	}
}
