/*
 * Shows the execution dialog for the chosen flow. The first call creates the dialog, packs it,
 * centres it on the main frame and stores it with ExecuteDialog.setInstance. Later calls reuse
 * that single instance.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.execute.ExecuteDialog;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.KeyEvent;

public class ExecuteFlowAction extends AbstractExecuteAction {
	
	public ExecuteFlowAction() {
		int mnemonic = KeyEvent.VK_E;
		putValue(NAME, UI.POPUPMENU_EXECUTE + "(" + (char)mnemonic + ")");
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("execute.png"));
		setEnabled(false);
	}

	protected void doExecute(DesignerApp app, FlowContext fc) {
		ExecuteDialog dlg = ExecuteDialog.getInstance();
		if (dlg == null) {
			dlg = new ExecuteDialog(app.getMainFrame(), UI.LABEL_EXECUTE_FLOW);
			dlg.pack();
			dlg.setLocationRelativeTo(app.getMainFrame());
			ExecuteDialog.setInstance(dlg);
		}
		// The reused dialog is cleared before the new flow is set, so values from an earlier flow
		// do not carry over.
		dlg.clear();
		dlg.setFlow(fc.getFlow());
		dlg.setVisible(true);
	}

}
