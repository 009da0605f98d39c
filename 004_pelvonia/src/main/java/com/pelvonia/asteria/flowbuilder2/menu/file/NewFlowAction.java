/*
 * Adds a new flow to the project of the current context through a wizard dialog. The flow becomes
 * an undoable edit, the view switches to it, and the chosen creator then post-processes it. The
 * item is enabled only when a project context exists, it is not read-only and the application is
 * not debugging. Both context switches and state changes re-evaluate this.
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
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class NewFlowAction
extends AbstractAction
implements ApplicationListener {

	public NewFlowAction() {
		super();

		int mnemonic = 'F';
		putValue(NAME, UI.POPUPMENU_NEW_FLOW + "(" + (char) mnemonic + ")");
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("newflow.png"));

		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp) Application.getInstance();

		ProjectContext pc = ContextUtil.getProjectContext(app.getCurrentContext());
		if (pc == null)
			return;

		Project project = pc.getProject();
		NewFlowDialog dlg = new NewFlowDialog(app.getMainFrame(), app.getWizardManager(), project);
		try {
			// Splits the project path at the last slash: "dir/sub/p.prj" gives directory "dir/sub"
			// and name "p.prj"; without a slash the directory is "" and the whole path is the
			// name.
			String defaultDirectory = "";
			String projectFileName = project.getFilePath();
			int slashIndex = projectFileName.lastIndexOf('/');
			if (slashIndex != -1) {
				defaultDirectory = projectFileName.substring(0, slashIndex);
				projectFileName = projectFileName.substring(slashIndex + 1);
			}

			dlg.setup(defaultDirectory, projectFileName, project.getName(), project.generateFlowName());

			UIUtil.showWindowFitOntoScreen(dlg);
			// Cancel, or OK with no creator chosen, leaves the project unchanged.
			if (!dlg.isOK() || dlg.getSelectedCreator() == null)
				return;

			Flow[] flows = dlg.getSelectedCreator().create(pc.getRootContext(), project, dlg.getFlowName());
			if (flows == null)
				return;

			// Only the first flow returned by the creator is added.
			Flow flow = flows[0];

			// undo/redo
			UndoableEdit undo = project.addFlow(flow);
			UndoManager undoManager = pc.getUndoManager();
			if (undoManager != null) {
				undoManager.undoableEditHappened(new UndoableEditEvent(project, undo));
			}

			// The context is switched to the new flow before the creator's postProcess runs on it.
			app.setCurrentContext(flow.getContext());

			dlg.getSelectedCreator().postProcess(pc.getRootContext(), project, flow);

		} finally {
			dlg.dispose();
		}
	}

	/**
	 * Delegates so that changes in debugging or read-only state update the enabled flag, not only
	 * context switches.
	 */
	public void stateChanged(ApplicationEvent e) {
		switchContext(e);
	}

    public void switchContext(ApplicationEvent e) {
		Application app = e.getApplication();

		ProjectContext pc = ContextUtil.getProjectContext(app.getCurrentContext());
		setEnabled(!app.isDebugging() && pc != null && !pc.isReadOnly());
	}
}
