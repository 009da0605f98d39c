/*
 * Menu action that compiles every project under a connected server home node and shows progress in
 * a dialog. It is enabled only for a connected server home node, and only while no debugging is
 * running. On use it climbs from the selected tree node to the nearest server home node and runs a
 * CompileTask through the main frame. For each listed project file, the task opens the project if
 * needed and compiles it with the home node's project manager.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.app.MainFrame;
import com.pelvonia.asteria.flowbuilder2.app.ServerDesignerApp;
import com.pelvonia.asteria.flowbuilder2.compile.ProjectCompileHandler;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.menu.file.AbstractHomeNodeAction;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.progress.AbstractProgressTask;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

public class CompileAllFlowAction extends AbstractHomeNodeAction {
	public CompileAllFlowAction() {
		putValue(NAME, UI.POPUPMENU_COMPILE_ALL);
		putValue(SMALL_ICON, IconConstants.getImageIcon("allflowcompile32.png"));
		setEnabled(false);
	}

	public boolean isEnabled( RootContext rc ) {
		return super.isEnabled(rc) && rc instanceof ServerHomeNode && checkEnabled(rc);
	}

	public boolean checkEnabled(RootContext rc) {
		Application app = Application.getInstance();
		if (!app.isDebugging()) {
			ServerHomeNode serverHomeNode = getConnectedServerHomeNode(rc);
			return (serverHomeNode != null);
		}

		return false;
	}

	/**
	 * Returns null for any root that is not a server home node or is not connected.
	 */
	private ServerHomeNode getConnectedServerHomeNode(RootContext rootContext) {
		if(rootContext != null && rootContext instanceof ServerHomeNode) {
			ServerHomeNode serverHomeNode = (ServerHomeNode)rootContext;
			if(serverHomeNode.isConnected())
				return serverHomeNode;
		}
		return null;
	}

	public void actionPerformed(ActionEvent e) {
		Application app = Application.getInstance();

		ServerHomeNode serverHomeNode = null;
		// Assumes the running application is a ServerDesignerApp, and starts from the selected
		// node itself, so selecting the home node directly also works.
		FlowTreeNode treeNode = ((ServerDesignerApp)app).getTreePane().getSelectedNode();
		for(;treeNode != null; treeNode = treeNode.getParent()) {
			if(treeNode instanceof ServerHomeNode) {
				serverHomeNode = (ServerHomeNode)treeNode;
				break;
			}
		}

		// No server home node among the ancestors means there is nothing to compile.
		if(serverHomeNode == null)
			return;

		((MainFrame)app.getMainFrame()).doProgressTask(
				new CompileTask(UI.POPUPMENU_COMPILE_ALL, serverHomeNode));
	}

	class CompileTask extends AbstractProgressTask{
		private ServerHomeNode _serverHomeNode;

		public CompileTask(String dialogTitle, ServerHomeNode serverHomeNode) {
			super(dialogTitle);
			this._serverHomeNode = serverHomeNode;
		}

		@Override
		public void execute() {
			ProjectManager projectManager = _serverHomeNode.getProjectManager();
			if(projectManager == null)
				return;

			try {
				List<String> fileList = _serverHomeNode.getProjectFileLists();
				int allSize = fileList.size();
				// The progress value is computed inside the loop, so an empty list never divides
				// by zero; with 4 files the bar reads 0, 25, 50 and 75 as each file starts.
				for (int i=0; i<fileList.size(); i++) {
					String projectFile = fileList.get(i);
					setProgress(i*100/allSize, projectFile);
					ProjectNode projectNode = (ProjectNode)_serverHomeNode.getFileNode(projectFile);
					if (projectNode != null) {
						try {
							openProjectNode(projectNode);
							projectCompile(projectNode, projectManager);
						} catch (IOException | ParseException exception) {
							setDialogMessage(exception.getMessage());
						}
					}
				}
			} catch (Exception e) {
				setDialogMessage(e.getMessage());
			}
		}
	}

	/**
	 * Projects that are already open are compiled as they are, without being opened again.
	 */
	private void openProjectNode(ProjectNode projectNode) throws IOException, ParseException {
		if (!projectNode.isOpened())
			projectNode.open();
	}

	private void projectCompile(ProjectNode projectNode, ProjectManager projectManager) throws IOException {
		Project project = projectNode.getProject();
		ProjectCompileHandler compileHandler = new ProjectCompileHandler(project);
		projectManager.compileProject(project, compileHandler);
	}

	/**
	 * Empty body: this action does its work in actionPerformed and CompileTask.
	 */
	protected void doExecute(DesignerApp app, FlowContext fc) {}
}
