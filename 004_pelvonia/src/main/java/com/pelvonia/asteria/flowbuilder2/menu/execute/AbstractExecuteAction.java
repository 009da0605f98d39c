/*
 * Base class for menu actions that run the current flow once its project has been compiled. The
 * action is enabled only when a flow context is found whose project manager supports compiling and
 * no debugging is running. On use it may first save every open, modified node, and then compiles
 * or saves the owning project as the save-on-execute settings direct. It shows an error naming the
 * project and flow unless the compile status is 1, and otherwise passes control to the subclass's
 * doExecute.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.compile.ProjectCompileHandler;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNodeIterator;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.AbstractAction;

public abstract class AbstractExecuteAction 
	extends AbstractAction implements ApplicationListener
{

	/**
	 * Returns null both when there is no flow context and when compiling is unsupported, so
	 * callers treat either case as "cannot execute".
	 */
	protected FlowContext getFlowContext(Context c) {
		FlowContext fc = ContextUtil.getFlowContext(c);
		if (fc == null)
			return null;
		
		ProjectManager pm = fc.getRootContext().getProjectManager();
		if (pm != null && pm.isCompileSupport()) {
			return fc;
		}
		return null;
	}
	
	private static boolean checkCompile(FlowContext fc) {
		ProjectContext pc = (ProjectContext)(fc.getParentContext());
		// Before a fresh compile the status is reset to 0, so a value left from an earlier run
		// cannot count as success.
		if (!pc.isCompiled()) {
			fc.setCompileStatus(0);
			ProjectManager pm = pc.getRootContext().getProjectManager();
			if (pm != null) {
				Project project = pc.getProject();
				ProjectCompileHandler handler = new ProjectCompileHandler(project);
				try {
					// A read-only flow, or the save-on-execute option turned off, means the
					// project is compiled without being written; otherwise it is compiled, saved
					// and then updated by postSaveProcess.
					if (fc.isReadOnly() || !ProjectManager.isSaveOnExecute()) {
						pm.compileProject(project, handler);
					} else {
						pm.compileAndSave(project, handler);
						postSaveProcess(pc);
					}
				} catch (IOException ex) {
					Application.getInstance().postMessage(ex);
				}
			}
		} else {
			// An already compiled project is not recompiled; it is saved only if modified, and its
			// existing compile status decides the result.
			if (ProjectManager.isSaveOnExecute()
					&& pc.isModified()) {
				ProjectManager pm = pc.getRootContext().getProjectManager();
				if (pm != null) {
					Project project = pc.getProject();
					try {
						pm.saveProject(project);
						postSaveProcess(pc);
					} catch (IOException ex) {
						Application.getInstance().postMessage(ex);
					}
				}
			}
		}
		return (fc.getCompileStatus() == 1);
	}
	
	/**
	 * Updates the UI state after a save: clears the modified flag, resets the frame content, marks
	 * the project node as registered and not new, and refreshes its version status under version
	 * control.
	 */
	private static void postSaveProcess(ProjectContext pc) throws IOException {
		pc.resetModified();
		
		DesignerApp app = (DesignerApp)Application.getInstance();
		app.getFrameContentManager().reset();

		ProjectNode pn = (ProjectNode)pc.getRelatedNode();
		pn.setRegistered(true);
		pn.setNew(false);
		
		RootContext rc = pn.getRootContext();
		if (rc instanceof HomeNode) {
			if (((HomeNode)rc).isVersionControl()) {
				FileManager fm = ((HomeNode)rc).getFileManager();
				FileInfo info = fm.getFileInfo(pn.getFilePath());
				pn.setVersionStatus(info.getVersionStatus());
			}
		}
	}
	
	
// ApplicationListener	
	public void stateChanged(ApplicationEvent e) {
		switchContext(e);
	} 
	
	public void switchContext(ApplicationEvent e) {
		calcEnabled();
	}
	
	public void calcEnabled() {
		Application app = Application.getInstance();
		FlowContext fc = getFlowContext(app.getCurrentContext());
	    setEnabled(!app.isDebugging() && fc != null);
	}
	
// AbstractAction
	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp)Application.getInstance();
		FlowContext fc = getFlowContext(app.getCurrentContext());
		if (fc == null) {
			// if not enabled
			return;
		}

		// This runs before the compile check, so other open files are written even if the compile
		// then fails.
		if (ProjectManager.isSaveAllOnExecute()) {
			saveAll(fc.getRootContext());
		}

		if (!checkCompile(fc)) {
			MessageDialog.showError(2277,
					fc.getFlow().getOwnerProject().getName(),
					fc.getFlow().getName());
			return;
		}
		
		doExecute(app, fc);
	}
	
	/**
	 * Collects the binder nodes under the root that are open, modified and allowed to save, then
	 * saves them in a fixed order.
	 */
	private void saveAll(RootContext rc) {
		ArrayList list = new ArrayList();
		Iterator it = new FlowTreeNodeIterator(rc);
		while (it.hasNext()) {
			Object o = it.next();
			if (!(o instanceof BinderNode))
				continue;
			BinderNode bn = (BinderNode)o;
			if (!bn.isOpened() 
					|| !bn.getContext().isModified() 
					|| !bn.canSave()) {
				continue;
			}
			list.add(bn);
		}
		if (list.size() == 0)
			return;
			
		// Nodes of the same class sort by file path, and a ProjectNode compared with a node of
		// another class returns 1, so the project is saved after the other files.
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				BinderNode b1 = (BinderNode)o1;
				BinderNode b2 = (BinderNode)o2;
				if (b1.getClass().equals(b2.getClass())) {
					return b1.getFilePath().compareTo(b2.getFilePath());
				}
				return (b1 instanceof ProjectNode) ? 1 : -1;
			}
		});
		
		DesignerApp app = (DesignerApp) Application.getInstance();
		for (int i = 0; i < list.size(); i++) {
			BinderNode bn = (BinderNode)list.get(i);
			// A failed save is reported and the loop moves on to the next node; the frame content
			// is reset once, after all saves.
			try {
				bn.save();
			} catch (IOException ex) {
				app.postMessage(ex);
			}
		}

		app.getFrameContentManager().reset();
	}

	/**
	 * Called only after the compile check has passed, with the flow context that was checked.
	 */
	protected abstract void doExecute(DesignerApp app, FlowContext fc);
	
}
