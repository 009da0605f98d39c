/*
 * Menu action that creates a new project file with its initial flows. After proposing a directory
 * and default names, it lets the user pick a creator in the dialog and locks the chosen file. It
 * then asks the creator for the flows, registers the project, makes its first flow current and
 * finally lets the creator post-process.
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
import com.pelvonia.asteria.gui.util.UIUtil;

import java.io.IOException;

/**
 * 新規プロジェクト作成アクション
 */
public class NewProjectAction
	extends NewBinderAction
{

	/**
	 * Flow name proposed in the dialog for the project's first flow.
	 */
	private static final String DEFAULT_FLOW_NAME = "Flow1"; //$NON-NLS-1$

	public NewProjectAction()
	{
		final int ACCKEY = 'N';
		putValue(NAME, UI.POPUPMENU_NEW_PROJECT + "(" + (char)ACCKEY + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		putValue(MNEMONIC_KEY, new Integer(ACCKEY));
		putValue(SMALL_ICON, IconConstants.getImageIcon("newproject.png")); //$NON-NLS-1$
	}

	protected void doAction(DesignerApp app, RootContext root, FlowTreeNode target)
	{
		// The directory rule matches the one for a new function library: a history context uses
		// the canonical data directory, a directory target uses its own path, and otherwise the
		// directory stays empty.
		String dirname = ""; //$NON-NLS-1$
		if (root instanceof HistoryContext) {
			try {
				dirname = app.getDataDir().getCanonicalPath();
			} catch (IOException e) {
				// 無視
			}
		}
		else if (target instanceof DirectoryNode) {
			dirname = ((DirectoryNode)target).getFilePath();
		}
		String projectName = root.getProjectManager().getNameDefault(dirname);
		// A default project name N gives the file name N.xfp.
		String filename = projectName + ".xfp"; //$NON-NLS-1$
		NewFlowDialog dialog = new NewFlowDialog(app.getMainFrame(), app.getWizardManager(), root);
		try {
			dialog.setup(dirname, filename, projectName, DEFAULT_FLOW_NAME);
			UIUtil.showWindowFitOntoScreen(dialog);
			if (! dialog.isOK())
				return;
			// Without a selected creator there is nothing to build the flows, so nothing is
			// created.
			if (dialog.getSelectedCreator() == null)
				return;
			if (! root.lockFile(dialog.getFilePath())) {
				MessageDialog.showError(2299, UI.LABEL_PROJECT);
				return;
			}
			Project project = new Project(dialog.getProjectName(), dialog.getFilePath());
			Flow[] flows = dialog.getSelectedCreator().create(root, project, dialog.getFlowName());
			// A null result from the creator undoes the setup: the project is released and the
			// file lock taken above is given back.
			if (flows == null) {
				project.release();
				root.unlockFile(dialog.getFilePath());
				return;
			}
			for (Flow flow : flows) project.addFlow(flow);
			root.getProjectManager().addProject(project);
			FlowContext fc = project.getFlow(0).getFlowContext();
			app.getTreePane().makeVisible(fc);
			app.setCurrentContext(fc);
			// Runs last, after the project is registered and its first flow is current, and
			// receives that first flow.
			dialog.getSelectedCreator().postProcess(root, project, flows[0]);
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		} finally {
			dialog.dispose();
		}
	}

}
