/*
 * Base for menu actions that run the flow in the current context. The action is enabled only when
 * there is a flow context whose project manager supports compiling and no debug session is active.
 * actionPerformed first optionally saves every open, modified binder. It then makes sure the
 * owning project is compiled, saving it as well when needed, and shows an error if the flow's
 * compile status is not 1. Otherwise it hands the flow context to the subclass's doExecute.
 * Application events reach calcEnabled through stateChanged and switchContext.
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

public abstract class AbstractExecuteAction extends AbstractAction 
    implements ApplicationListener {
	
	/**
	 * Returns the flow context only when one exists for c and its root context has a project
	 * manager with compile support. Otherwise it returns null, which disables the action and turns
	 * actionPerformed into a no-op.
	 */
	protected FlowContext getFlowContext(Context c) {
		FlowContext fc = ContextUtil.getFlowContext(c);
		if (fc == null) {
			return null;
		}
		ProjectManager pm = fc.getRootContext().getProjectManager();
		if (pm != null && pm.isCompileSupport()) {
			return fc;
		}
		return null;
	}
	
	/**
	 * Compiles or saves the parent project as needed, then reports success from the flow's own
	 * compile status. The flow context's parent must be a ProjectContext, or the cast fails. IO
	 * failures are posted as messages instead of thrown, so the status check still runs
	 * afterwards.
	 */
	private static boolean checkCompile(FlowContext fc) {
	    ProjectContext pc = (ProjectContext )fc.getParentContext();
	    if (!pc.isCompiled()) {
	        // 컴파일 되지 않았으면 컴파일.
	        ProjectManager pm = pc.getRootContext().getProjectManager();
	        if (pm != null) {
	            Project project = pc.getProject();
	            ProjectCompileHandler h = 
	                new ProjectCompileHandler(project);
	            try {
	                // Read-only flows, or a disabled save-on-execute setting, compile without
	                // writing files. Otherwise the project is compiled and saved, and
	                // postSaveProcess brings the UI in line with the save.
	                if (fc.isReadOnly() || !ProjectManager.isSaveOnExecute()) {
	                    // 저장하지 않고 컴파일.
	                    pm.compileProject(project, h);
	                } else {
	                    // 저장과 컴파일.
	                    pm.compileAndSave(project, h);
	                    postSaveProcess(pc);
	                }
	            } catch (IOException ex) {
	                Application.getInstance().postMessage(ex);
	            }
	        }
	    } else
	    if (ProjectManager.isSaveOnExecute() && pc.isModified()) {
            // Already compiled: a modified project is saved only when save-on-execute is on.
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
		// The result depends only on the compile status being 1, even when no project manager was
		// found and nothing was compiled.
		return fc.getCompileStatus() == 1;
	}	
	
    /**
     * Updates state after a project save. It clears the modified flag, resets frame content, and
     * marks the project node registered and not new. Under a version-controlled home node it also
     * refreshes the node's version status from the file manager.
     */
    private static void postSaveProcess(ProjectContext pc) throws IOException {
        pc.resetModified();
        DesignerApp app = (DesignerApp )Application.getInstance();
        app.getFrameContentManager().reset();            
        ProjectNode pn = (ProjectNode)pc.getRelatedNode();
        pn.setRegistered(true);
        pn.setNew(false);
        RootContext rc = pn.getRootContext();
        if (rc instanceof HomeNode && 
            ((HomeNode)rc).isVersionControl()) {
            FileManager fm = ((HomeNode)rc).getFileManager();
			FileInfo info = fm.getFileInfo(pn.getFilePath());
			pn.setVersionStatus(info.getVersionStatus());
		}
    }
	
	public void stateChanged(ApplicationEvent e) {
		switchContext(e);
	}
	
	public void switchContext(ApplicationEvent e) {
		calcEnabled();
	}
	
	public void calcEnabled() {
		Application app = Application.getInstance();
		FlowContext fc = getFlowContext(app.getCurrentContext());
		// Stays disabled while debugging, or when no compile-capable flow context is current.
		setEnabled(!app.isDebugging() && fc != null);
	}
	
	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp)Application.getInstance();
		FlowContext fc = getFlowContext(app.getCurrentContext());
		if (fc == null) {
			return;
		}
		// 전체 저장.
		if (ProjectManager.isSaveAllOnExecute()) {
			// Save-all runs before the compile check.
			saveAll(fc.getRootContext());
		}
		// 컴파일 체크.
		if (!checkCompile(fc)) {
			// Error code 2277 receives the project name and the flow name; nothing is executed.
			MessageDialog.showError(2277, 
			        fc.getFlow().getOwnerProject().getName(), 
			        fc.getFlow().getName());
			return;
		}
		// 플로우 실행.
		doExecute(app, fc);
	}
	
	/**
	 * Collects the open, modified, saveable BinderNodes in the tree under rc, sorts them, and
	 * saves each one. An IO failure on one node is posted, and the remaining nodes are still
	 * saved.
	 */
	private void saveAll(RootContext rc) {
        // 전체 저장.
        ArrayList list = new ArrayList();
        Iterator it = new FlowTreeNodeIterator(rc);
        while (it.hasNext()) {
            Object o = it.next();
            if (!(o instanceof BinderNode)) {
                continue;
            }
            BinderNode bn = (BinderNode)o;
            if (bn.isOpened() && bn.getContext().isModified() && bn.canSave()) {                
                list.add(bn);
            }
        }
        if (list.size() == 0) {
            // 변경된 항목이 없음.
            return;
        }
        // Nodes of the same class sort by file path. When the classes differ and the first node is
        // a ProjectNode, compare returns 1, placing the project after the other node.
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                BinderNode b1 = (BinderNode)o1;
                BinderNode b2 = (BinderNode)o2;
                if (b1.getClass().equals(b2.getClass())) {
                    return b1.getFilePath().compareTo(b2.getFilePath());
                } else {
                    return b1 instanceof ProjectNode ? 1 : -1;
                }
            }
        });
        DesignerApp app = (DesignerApp )Application.getInstance();
        for (int i=0; i<list.size(); i++) {
            BinderNode bn = (BinderNode)list.get(i);
            try {
                bn.save();
            } catch (IOException ex) {
                app.postMessage(ex);
            }
        }
        // Frame content is reset once after all saves, and only when at least one node was listed.
        app.getFrameContentManager().reset();
	}
	
	/**
	 * Subclasses perform the actual run; it is called only after a successful compile check.
	 */
	protected abstract void doExecute(DesignerApp app, FlowContext fc);
}
