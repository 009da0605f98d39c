/*
 * Menu action that logs in to a flow server and shows it as a root in the tree. login shows a
 * login dialog until the user cancels or a login succeeds. Each attempt builds a REST deploy
 * client with the proxy settings, a login under the canonical user name and a reconnect handler,
 * and wraps it in a connected ServerHomeNode. actionPerformed then reuses an existing root for the
 * same server, or adds the new node and expands it.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ReconnectHandlerEx;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.TreePane;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginAddress;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.security.aac.Password;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ConnectServerAction extends AbstractAction {
	public ConnectServerAction() {
		int mnemonicKey = KeyEvent.VK_S;

		putValue(Action.NAME, UI.POPUPMENU_NEW_SERVER
				+ "(" + (char) mnemonicKey + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
		putValue(Action.SMALL_ICON, IconConstants
				.getImageIcon("newserver.png"));
	}

	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp)Application.getInstance();
        ServerHomeNode node = login(app);
        if (node == null)
            return;
        TreePane tree = app.getTreePane();
        FlowTreeModel model = tree.getTreeModel();
        ServerHomeNode sameNode = (ServerHomeNode) model.getSameNode(node);
        // When the server already is a root, the new node only carries the password and client
        // over; it is never added to the tree.
        if (sameNode != null) {
            sameNode.setPassword(node.getPassword()); // Always update password
            try {
                // A disconnected existing root takes over the new client; if the existing root is
                // already connected, the freshly logged-in node is disconnected and the existing
                // connection stays.
                if (!sameNode.isConnected()) {
                    sameNode.connect(node.getClient());
                } else {
                    node.disconnect();
                }
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            }
        } else {
            model.addRootContext(node);
            tree.expandPath(node);
        }
	}

	private ServerHomeNode login(Application app) {
        LoginDialog dlg = LoginDialog.getCachedInstance();
        // The cached dialog is reset to blank fields and the root domain on each invocation, so
        // values from an earlier login do not carry over.
        dlg.setFixedMode(false);
        dlg.setAddress("", false);
        dlg.setUserName("");
        dlg.setPassword(null);
        dlg.setDomain("/");
        dlg.setLocationRelativeTo(app.getMainFrame());
        // Repeats until success or cancel: an invalid domain or a failed login shows an error and
        // reopens the dialog without resetting its fields.
        for (;;) {
        	dlg.setVisible(true);
            if (!dlg.isOK())
                return null;
            String addr = dlg.getAddress();
            String username = dlg.getUserName();
            String domain = dlg.getDomain();
            Password password = dlg.getPassword();
            if (!LoginUtil.isValidDomain(domain)) {
    			MessageDialog.showError(BuilderInfo.getInstance().getMessage(4000));
    			continue;
            }
            // The client targets the REST base URL from the dialog's server info, and a new client
            // is built on every attempt.
            FlowDeployClient client = new FlowDeployClient(new RestCallHandler(((LoginAddress)dlg.getServerInfo()).getRESTBaseURLString()));
                                                
            Application.getInstance().getProxySetting().applyTo(client);
			try {
				// The same default lifetime is used for the login and for the reconnect handler
				// set right after.
				client.login(LoginUtil.getCanonicalUserName(domain, username), password, LoginUtil.getDefaultLifetime());
				client.setRetryHandler(new ReconnectHandlerEx(AppConstants.APPLICATION_NAME, LoginUtil.getDefaultLifetime()));
				ServerHomeNode node = new ServerHomeNode(addr, dlg.getServerInfo().isConnectWithSsl(), LoginUtil.getCanonicalUserName(domain, username), null);
				// The password is kept on the node only when the user chose to save it.
				if (dlg.isSavePassword())
					node.setPassword(password);
				node.connect(client);
				// Reached only after login and connect both succeeded.
				dlg.updateComboItems();
				return node;
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
        }
	}
}
