/*
 * Registers a given flow as a new template with the application's WizardManager. The flow is bound
 * at construction. When the action runs, a RegisterTemplateDialog listing the manager's current
 * creators collects a holder name, a name and a description, and only an OK result leads to
 * registration.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.RegisterTemplateDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.creator.WizardManager;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RegisterTemplateAction extends AbstractAction {

	private Flow _flow;

	public RegisterTemplateAction(Flow flow) {
		_flow = flow;
		int mnemonic = 'T';
		putValue(Action.NAME, UI.LABEL_REGISTER_TEMPLATE + "(" + (char) mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		DesignerApp app = (DesignerApp) Application.getInstance();

		WizardManager wm = app.getWizardManager();
		RegisterTemplateDialog dlg = new RegisterTemplateDialog(app.getMainFrame(), wm.getCreators());
		try {
			dlg.setVisible(true);
			if (dlg.isOK()) {
				try {
					// A write failure during registration is reported in a dialog rather than
					// thrown, and the dialog is still disposed.
					wm.register(dlg.getHolderName(), dlg.getName(), dlg.getDescription(), _flow);
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				}
			}
		} finally {
			dlg.dispose();
		}
	}
}
