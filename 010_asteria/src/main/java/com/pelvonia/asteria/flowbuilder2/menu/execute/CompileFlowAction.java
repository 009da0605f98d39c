/*
 * Compiles the project that owns the current flow context, without saving or running it, and shows
 * an error dialog on IO failure. Because it overrides actionPerformed, the inherited save-all and
 * compile check are skipped and doExecute stays empty. Enablement still comes from the inherited
 * calcEnabled.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.compile.ProjectCompileHandler;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

public class CompileFlowAction extends AbstractExecuteAction {

    public CompileFlowAction() {
        // 이름 / 아이콘 / 단축키.
        int n = KeyEvent.VK_C;
        putValue(NAME, UI.POPUPMENU_COMPILE + "(" + ((char )n) + ")");
        putValue(MNEMONIC_KEY, new Integer(n));
        putValue(SMALL_ICON, IconConstants.getImageIcon("flowcompile32.png"));
        setEnabled(false);
    }
    
    protected void doExecute(DesignerApp app, FlowContext fc) {
        // 이 함수는 더이상 호출되지 않는다.
    }

    /**
     * Returns silently when there is no compile-capable flow context or no project manager. The
     * parent context is assumed to be a ProjectContext.
     */
    public void actionPerformed(ActionEvent e) {
        Application app = Application.getInstance();
        FlowContext fc = getFlowContext(app.getCurrentContext());
		if (fc == null) {
			return;
		}
		ProjectContext pc = (ProjectContext )fc.getParentContext();
		ProjectManager pm = pc.getRootContext().getProjectManager();
		if (pm == null) {
		    return;
		}
		Project project = pc.getProject();
		ProjectCompileHandler h = new ProjectCompileHandler(project);
        try {
    		pm.compileProject(project, h);
        } catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }
}
