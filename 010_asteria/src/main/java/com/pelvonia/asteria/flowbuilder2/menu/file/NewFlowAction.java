/*
 * Menu action that adds a new flow to the project owning the current context. actionPerformed
 * takes defaults from the project, runs a NewFlowDialog, lets the chosen creator build the flow,
 * records the addition for undo and makes the flow current. stateChanged and switchContext both
 * recompute whether the action is enabled.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.NewFlowDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class NewFlowAction extends AbstractAction implements ApplicationListener {

	public NewFlowAction() {
		int mnemonic = 'F';
		putValue(Action.NAME, UI.POPUPMENU_NEW_FLOW + "(" + (char) mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newflow.png"));
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		DesignerApp app = (DesignerApp) Application.getInstance();

		// With no project around the current context there is nothing to add a flow to, so the
		// action does nothing.
		ProjectContext pc = ContextUtil.getProjectContext(app.getCurrentContext());
		if (pc == null) {
			return;
		}

		Project project = pc.getProject();
		Flow flow = null;
		NewFlowDialog dialog = new NewFlowDialog(app.getMainFrame(), app.getWizardManager(), project);
		try {
			String dir = "";
			String filename = project.getFilePath();
			// Splits the project path at its last '/': "a/b/p.xfp" gives dir "a/b" and filename
			// "p.xfp"; with no slash, dir stays empty and the whole path is the filename.
			int idx = filename.lastIndexOf('/');
			if (idx != -1) {
				dir = filename.substring(0, idx);
				filename = filename.substring(idx + 1);
			}

			dialog.setup(dir, filename, project.getName(), project.generateFlowName());

			dialog.setVisible(true);
			if (!dialog.isOK()) {
				return;
			}

			if (dialog.getSelectedCreator() == null) {
				return;
			}

			Flow[] flows = dialog.getSelectedCreator().create(pc.getRootContext(), project, dialog.getFlowName());
			if (flows == null) {
				return;
			}
			// Only the first created flow is added and made current.
			flow = flows[0];

			// addFlow returns an edit that is posted to the project's undo manager, when one
			// exists, so the addition can be undone.
			UndoableEdit undo = project.addFlow(flow);

			UndoManager um = pc.getUndoManager();
			if (um != null) {
				um.undoableEditHappened(new UndoableEditEvent(project, undo));
			}

			app.setCurrentContext(flow.getContext());

			// postProcess runs only after the flow is in the project and has become current.
			dialog.getSelectedCreator().postProcess(pc.getRootContext(), project, flow);
		} finally {
			// Disposing here also covers every early return above.
			dialog.dispose();
		}
	}

	@Override
	public void stateChanged(ApplicationEvent e) {
		switchContext(e);
	}

	@Override
	public void switchContext(ApplicationEvent e) {
		Application app = e.getApplication();
		ProjectContext pc = ContextUtil.getProjectContext(app.getCurrentContext());
		setEnabled(!app.isDebugging() && pc != null && !pc.isReadOnly());
	}
}
