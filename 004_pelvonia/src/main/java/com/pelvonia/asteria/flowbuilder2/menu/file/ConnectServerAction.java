/*
 * Logs in to a flow server and shows the result as a root node in the tree. login keeps showing
 * the cached login dialog until the user cancels, a login succeeds, or the server reports a
 * version mismatch. An invalid domain or an IOException shows an error and opens the dialog again.
 * actionPerformed then asks the tree model for an equivalent node. If one exists, it is reused
 * instead of adding a duplicate root.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.communication.client.VersionMismatchException;
import com.pelvonia.asteria.flowbuilder2.AppConstants;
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
import com.pelvonia.asteria.gui.resource.Resource;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.security.aac.Password;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

public class ConnectServerAction extends AbstractAction {
	
	public ConnectServerAction() {
		super();
		int mnemonic = 'S';
		putValue(NAME, UI.POPUPMENU_NEW_SERVER + "(" + (char) mnemonic + ")");
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("newserver.png"));
	}

	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp) Application.getInstance();
		
		// null covers both a cancelled dialog and a version mismatch; the mismatch has already
		// been reported to the user.
		ServerHomeNode homeNode = login(app);
		if (homeNode == null)
			return;

		TreePane tree = app.getTreePane();
		FlowTreeModel model = tree.getTreeModel();
		ServerHomeNode sameHome = (ServerHomeNode) model.getSameNode(homeNode);

		if (sameHome != null) {
			// 같은 서버 노드가 이미 트리에 있으면 새 노드를 추가하지 않고
			// 기존 노드가 연결되어 있지 않을 때만 새 연결로 연결한다.
			// 이미 연결되어 있으면 새로 만든 연결은 끊는다.

			sameHome.setPassword(homeNode.getPassword());
			
			try {
				if (!sameHome.isConnected()) {
					// A disconnected existing node takes over the client that the new login
					// already authenticated.
					sameHome.connect(homeNode.getClient());
				} else {
					// The existing node keeps its own connection, so the freshly logged-in
					// duplicate is closed.
					homeNode.disconnect();
				}
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
		} else {
			// With no equivalent node, the new node becomes a root, is expanded and is selected.
			model.addRootContext(homeNode);
			tree.expandPath(homeNode);
			tree.setSelectedNode(homeNode, true);
		}
	}
	
	private ServerHomeNode login(Application app) {
		// The dialog instance is shared and cached, so every field is reset here so that entries
		// from an earlier use do not carry over.
		LoginDialog loginDialog = LoginDialog.getCachedInstance();
		loginDialog.setFixedMode(false);
		loginDialog.setAddress("", false);
		loginDialog.setUserName("");
		loginDialog.setPassword(null);
		loginDialog.setDomain("/");
		loginDialog.setDisplayName("");
		
		while (true) {
			UIUtil.showWindowFitOntoScreen(loginDialog);
			
			if (!loginDialog.isOK())
				return null;
			
			boolean isConnectWithSsl = loginDialog.isConnectWithSsl();
			String addr = loginDialog.getAddress();
			String username = loginDialog.getUserName();
			String domain = loginDialog.getDomain();
			Password pass = loginDialog.getPassword();
			String displayName = loginDialog.getDisplayName();
			
			// An invalid domain is rejected before any client is built or the server is contacted,
			// and the loop shows the dialog again.
			if (!LoginUtil.isValidDomain(domain)) {
				MessageDialog.showError(BuilderInfo.getInstance().getMessage(4000));
				continue;
			}
			
			// The client targets the SOAP URL from the dialog's server info, and the proxy
			// settings are applied before the login call uses it.
			FlowDeployClient client = 
					new FlowDeployClient(((LoginAddress) loginDialog.getServerInfo()).getSOAPURLString());
			
			Application.getInstance().getProxySetting().applyTo(client);
			
			try {
				// The canonical name joins domain and user name; the same value becomes the node's
				// user name below.
				client.login(LoginUtil.getCanonicalUserName(domain, username), pass, LoginUtil.getDefaultLifetime());
				
				// A result of -1 becomes an IOException, which the generic handler below catches,
				// so this case shows a message and retries. A VersionMismatchException instead
				// ends the login.
				if (client.validateServerVersion() == -1)
					throw new IOException(Resource.getString("LoginDialog.VERSION.OLD")); //$NON-NLS-1$

				// The retry handler is attached only after login and version validation have both
				// succeeded.
				client.setRetryHandler(new ReconnectHandlerEx(AppConstants.APPLICATION_NAME, LoginUtil
					.getDefaultLifetime()));

				ServerHomeNode result =
						new ServerHomeNode(
								addr, 
								isConnectWithSsl, 
								LoginUtil.getCanonicalUserName(domain, username), 
								null);
				
				// The password is kept on the node only when the user ticked save-password.
				if (loginDialog.isSavePassword())
					result.setPassword(pass);

				result.setDisplayName(displayName);
				result.connect(client);
				
				// Combo history is updated only after a successful connect, so failed addresses
				// are not added.
				loginDialog.updateComboItems();
				return result;
				
			} catch (VersionMismatchException e) {
				// Each mismatch status maps to its own message: SERVER_OLD, SERVER_NEW, or any
				// other status as unknown.
				VersionMismatchException.STATUS status = e.getStatus();
				
				if (status == VersionMismatchException.STATUS.SERVER_OLD) {
					MessageDialog.showError(Resource.getString("LoginDialog.VERSION.OLD"));
				} else if (status == VersionMismatchException.STATUS.SERVER_NEW) {
					MessageDialog.showError(Resource.getString("LoginDialog.VERSION.NEW"));
				} else {
					MessageDialog.showError(Resource.getString("LoginDialog.VERSION.UNKNOWN"));
				}
				
				// A version mismatch stops the loop instead of offering another try.
				return null;

			} catch (IOException ex) {
				// After any other I/O failure, the loop goes round and shows the dialog again.
				MessageDialog.showError(ex);
			}
			
		}
	}
}
