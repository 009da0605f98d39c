/*
 * Creates a new project file with one initial flow, from the binder action's doAction hook.
 * Directory and default project name are chosen as for function libraries. A NewFlowDialog
 * collects names and a creator, and the file is locked. The creator's flow is then added to a new
 * Project, which the root's project manager registers before its first flow is shown and made
 * current.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.NewFlowDialog;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.io.IOException;

import javax.swing.Action;

public class NewProjectAction extends NewBinderAction {

	public NewProjectAction() {
		int mnemonic = 'N';
		putValue(Action.NAME, UI.POPUPMENU_NEW_PROJECT + "(" + (char) mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newproject.png"));
	}

	@Override
	protected void doAction(DesignerApp app, RootContext root, FlowTreeNode target) {

		String dirname = "";
		if (root instanceof HistoryContext) {
			try {
				dirname = app.getDataDir().getCanonicalPath();
			} catch (IOException ex) {
			}
		} else if (target instanceof DirectoryNode) {
			dirname = ((DirectoryNode) target).getFilePath();
		}

		// The default name also becomes the file name: a default name N gives N.xfp.
		String projectName = root.getProjectManager().getNameDefault(dirname);
		String filename = projectName + ".xfp";

		Project project = null;
		Flow flow = null;

		NewFlowDialog dialog = new NewFlowDialog(app.getMainFrame(), app.getWizardManager(), root);
		try {
			dialog.setup(dirname, filename, projectName, "Flow1");

			dialog.setVisible(true);
			if (!dialog.isOK()) {
				return;
			}

			if (dialog.getSelectedCreator() == null) {
				return;
			}

			// Locking comes before the Project is built, so a failed lock leaves nothing to clean
			// up.
			if (!root.lockFile(dialog.getFilePath())) {
				MessageDialog.showError(2299, UI.LABEL_PROJECT);
				return;
			}

			project = new Project(dialog.getProjectName(), dialog.getFilePath());
			flow = dialog.getSelectedCreator().create(root, project, dialog.getFlowName());
			// When the creator yields no flow, the project is released and the lock dropped, so
			// the path is not left locked by an abandoned project.
			if (flow == null) {
				project.release();
				root.unlockFile(dialog.getFilePath());
				return;
			}

			project.addFlow(flow);

			root.getProjectManager().addProject(project);

			FlowContext fc = project.getFlow(0).getFlowContext();
			app.getTreePane().makeVisible(fc);
			app.setCurrentContext(fc);

			// postProcess sees the project already registered and its flow current.
			dialog.getSelectedCreator().postProcess(root, project, flow);
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		} finally {
			dialog.dispose();
		}
	}
}
