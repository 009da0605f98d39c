/*
 * Menu action, enabled only on a server home node, that asks for the password of the "/asu"
 * account and checks it with a trial login. If the login works, it opens the modal ExtLibDialog
 * over a FlowAdminClient built from the node's client. When the dialog closes and its entries show
 * a pending change, a message with a checkbox is shown. If the box stays ticked, the FSMC address
 * for the node opens in a browser. A client error raised while the dialog is built is shown as an
 * error message.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.menu.file.AbstractHomeNodeAction;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.gui.login.LoginAddress;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.gui.util.Browser;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class ExtJarGetPutAction extends AbstractHomeNodeAction {

	public ExtJarGetPutAction() {
		putValue(NAME, UI.POPUPMENU_EXT_JAR_GETPUT);
	}
	
	@Override
	protected boolean isEnabled(RootContext rc) {
		// Adds a node type check to the inherited rule, so the cast in actionPerformed always
		// holds.
		return super.isEnabled(rc) && rc instanceof ServerHomeNode;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (!isEnabled()) {
			return;
		}
		
		Application app = Application.getInstance();
		ServerHomeNode shn = (ServerHomeNode) getRootContext();
		if (!authenticateAdministrator(app, shn)) {
			return;
		}
		
		FlowAdminClient client = new FlowAdminClient(shn.getClient());
		try {
			ExtLibDialog dlg = new ExtLibDialog(app, client);
			try {
				dlg.setVisible(true);
				
				// The dialog is modal, so setVisible returns only after it is hidden, and
				// checkReboot then sees every change made while it was open.
				if (dlg.checkReboot() && showRebootMessageDialog(app.getMainFrame())) {
					openFSMC((LoginAddress) shn.getServerInfo());
				}
			} finally {
				// The dialog only hides on close, so its window resources are released here.
				dlg.dispose();
			}
		} catch (AsteriaClientException ae) {
			MessageDialog.showError(ae);
		}
		
	}
	
	protected boolean authenticateAdministrator(Application app, ServerHomeNode node) {
		Component parentComponent = app.getMainFrame();
		// A separate client on the node's REST base address, with the application proxy applied,
		// is used only to test the password.
		FlowAdminClient client = new FlowAdminClient(new RestCallHandler(((LoginAddress) node.getServerInfo()).getRESTBaseURLString()));
		app.getProxySetting().applyTo(client);
		
		String message = BuilderInfo.getInstance().getFormatString(1901, "/asu");
		boolean authFailed = false;
		// At most three password prompts; Cancel ends the loop at once with false.
		for (int retryCount=3; retryCount>0; retryCount--) {
			String value = showPasswordDialog(parentComponent, message);
			if (value == null) {
				// Cancel
				return false;
			}
			
			// ログインチェック
			try {
				Password pass = new Password(value.toCharArray());
				String sessionId = client.login("/asu", pass, LoginUtil.getDefaultLifetime());
				if (sessionId != null) {
					return true;
				}
			} catch (Exception e) {
				authFailed = true;
			} finally {
				// This also runs before the return above, so a successful session is closed right
				// away and only the fact that login worked is kept.
				if (client.isLoggedIn()) {
					try {
						client.logout();
					} catch(Exception ex) {}
				}
			}
		}
		
		// The error shows only when some attempt threw; using up the tries without an exception
		// just returns false.
		if (authFailed) {
			MessageDialog.showError(1902);
		}
		
		return false;
	}
	
	protected String showPasswordDialog(Component parentComponent, String message) {
		JPasswordField pass = new JPasswordField();
		Object opts[] = { message, pass };
		
		int opt = JOptionPane.showConfirmDialog(parentComponent, opts, null, JOptionPane.OK_CANCEL_OPTION);
		if (opt == JOptionPane.OK_OPTION) {
			// Pressing OK with nothing typed gives an empty string, not null; only Cancel or
			// closing the prompt gives null.
			return new String(pass.getPassword());
		}
		
		return null;
	}
	
	protected boolean showRebootMessageDialog(Component parentComponent) {
		String message = BuilderInfo.getInstance().getMessage(1900);
		JCheckBox chk = new JCheckBox(UI.POPUPMENU_OPEN_FSMC, true);
		Object opts[] = { message, chk };
		JOptionPane.showConfirmDialog(parentComponent, opts, null, JOptionPane.DEFAULT_OPTION);
		
		// Only the checkbox decides the result, however the message dialog is closed.
		return chk.isSelected();
	}
	
	protected void openFSMC(LoginAddress address) {
		Browser.getInstance().run(LoginUtil.getFSMCURL(address));
	}
}
