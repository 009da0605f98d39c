/*
 * Registers a given flow as a template with the wizard manager, under a name, holder name and
 * description chosen in a dialog. Names the manager already contains are refused.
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
import java.text.MessageFormat;

import javax.swing.AbstractAction;

/**
 * フロー モデルテンプレート登録アクション
 */
public class RegisterTemplateAction
	extends AbstractAction
{

	/**
	 * Flow captured at construction; it is the flow registered each time the action runs.
	 */
	private Flow _flow;

	public RegisterTemplateAction(Flow flow)
	{
		_flow = flow;
		final int ACCKEY = 'T';
		putValue(NAME, UI.LABEL_REGISTER_TEMPLATE + "(" + (char)ACCKEY + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		putValue(MNEMONIC_KEY, new Integer(ACCKEY));
	}

	public void actionPerformed(ActionEvent e)
	{
		DesignerApp app = (DesignerApp)Application.getInstance();
		WizardManager wm = app.getWizardManager();
		RegisterTemplateDialog dlg =
			new RegisterTemplateDialog(app.getMainFrame(), wm.getCreators());
		try {
			dlg.setVisible(true);
			if (dlg.isOK()) {
				// A name already known to the manager shows the duplicate-name message with that
				// name filled in, and nothing is registered.
				if (wm.contain(dlg.getName())) {
					MessageDialog.showError(MessageFormat.format(UI.MSG_DUPLICATE_TEMPLATE_NAME, dlg.getName()));
				}
				else {
					try {
						wm.register(dlg.getHolderName(), dlg.getName(), dlg.getDescription(), _flow);
					} catch (IOException ex) {
						// A failed registration is only reported; the dialog is still disposed by
						// the finally block.
						MessageDialog.showError(ex);
					}
				}
			}
		} finally {
			dlg.dispose();
		}
	}

}
