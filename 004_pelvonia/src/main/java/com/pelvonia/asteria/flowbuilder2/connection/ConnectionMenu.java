/*
 * Builds the right-click menu for the connection pane and keeps the enabled state of its actions
 * in step with the selected connection wrapper. Six long-lived actions are created once and
 * registered with a MenuProvider by initMenuProvider. The same instances are reused in every
 * popup, so one setEnabled call affects both places. The New (with a type), Remove and Clone
 * entries are built fresh for each popup so they read the wrapper current at that moment. The
 * field _cw is the wrapper all actions share; calcEnabled has to run after it or its modified
 * state changes. Every change goes through the pane's controller.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ProxyInfo;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.connection.oauth.OAuthAuthenticationRequiredException;
import com.pelvonia.asteria.connection.oauth.OAuthConnectionEntry;
import com.pelvonia.asteria.connection.oauth.OAuthUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.app.MainFrame;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.view.ComponentVisibleAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.jide.DockingMenuCustomizer;
import com.pelvonia.swing.menu.JCheckBoxMenuItemEx;
import com.pelvonia.swing.menu.PopupMenuProvider;
import com.jidesoft.docking.DockableFrame;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * 接続コンポジション用のポップアップメニュー
 * 
 */
public class ConnectionMenu implements PopupMenuProvider {

	/**
	 * Source of the root context, controller, toolbar and refresh used by the actions.
	 */
	private ConnectionPane _pane;
	/**
	 * Wrapper the actions operate on, or null when none is selected. It is set by getPopupMenu for
	 * wrapper nodes and by setConnection, and cleared after a successful removal.
	 */
	private ConnectionWrapper _cw = null;
	/**
	 * Built with a null type, so the registered New action opens the dialog with no preset
	 * connection type.
	 */
	private NewConnectionAction _new;
	private RefreshConnectionAction _refresh;
	private SaveConnectionAction _save;
	private CancelConnectionAction _cancel;
	private TestConnectionAction _test;
	private HierarchyConnectionAction _hierarchy;

	/**
	 * コンストラクタ
	 * 
	 * @param pane ConnectionPane
	 */
	public ConnectionMenu(ConnectionPane pane) {
		_pane = pane;
		_new = new NewConnectionAction(null);
		_refresh = new RefreshConnectionAction();
		_save = new SaveConnectionAction();
		_cancel = new CancelConnectionAction();
		_test = new TestConnectionAction();
		_hierarchy = new HierarchyConnectionAction();
	}

	/**
	 * ポップアップメニューを取得する。
	 * 
	 * @param node ConnectionWrapperもしくはConnectionTreeModel.ConnectionHolder
	 * @param p JPopupMenuを表示する位置
	 * @return JPopupMenu
	 */
	@Override
	@SuppressWarnings("deprecation")
	public JPopupMenu getPopupMenu(Object node, Point p) {
		JPopupMenu menu = new JPopupMenu();
		ConnectionMetaData type = null;
		// A wrapper node replaces _cw; a holder node only supplies a type and leaves _cw as it
		// was.
		if (node instanceof ConnectionWrapper) {
			_cw = (ConnectionWrapper)node;
			type = (ConnectionMetaData)_cw.getMetaData();
		} else if (node instanceof ConnectionTreeModel.ConnectionHolder) {
			type = ((ConnectionTreeModel.ConnectionHolder)node).getMetaData();
		}
		// A read-only type is dropped, so the New entry for it behaves like one with no preset
		// type.
		if (type != null && type.isReadOnly())
			type = null;		
		
		// Runs before the items are added so the shared actions reflect the wrapper just taken
		// from the node.
		calcEnabled();

		// These three are created after _cw is set, so their constructors compute enabled state
		// from the current wrapper.
		menu.add(new NewConnectionAction(type));
		menu.addSeparator();
		menu.add(_save);
		menu.add(_cancel);
		menu.add(_test);
		menu.add(_hierarchy);
		menu.addSeparator();
		menu.add(new RemoveConnectionAction());
		menu.add(new CloneConnectionAction());
		menu.addSeparator();
		menu.add(_refresh);
		menu.addSeparator();
		// Check-box item that toggles the visibility of the pane's toolbar.
		menu.add(new JCheckBoxMenuItemEx(
			new ComponentVisibleAction(UI.POPUPMENU_TOOLBAR_VISIBLE, _pane.getToolBar())));
		DockingMenuCustomizer.customize(menu, _pane, false);

		return menu;	
	}
	
	/**
	 * MenuProviderを初期化する。
	 * 
	 * @param provider MenuProvider
	 */
	public void initMenuProvider(MenuProvider provider) {
		// Registers the same instances used in the popup, so state set by calcEnabled shows in
		// both menus.
		provider.addMenuItem("Application.NewConnection", _new);
		provider.addMenuItem("Connection.Refresh", _refresh);
		provider.addMenuItem("Connection.Save", _save);
		provider.addMenuItem("Connection.Cancel", _cancel);
		provider.addMenuItem("Connection.Test", _test);
		provider.addMenuItem("Connection.Hierarchy", _hierarchy);
	}
	
	/**
	 * 指定したラッパを取得する。
	 * 
	 * @return ConnectionWrapper
	 */
	public ConnectionWrapper getConnection() {
		return _cw;
	}
	
	/**
	 * 指定したラッパを設定する。
	 * 
	 * @param cw ConnectionWrapper
	 */
	public void setConnection(ConnectionWrapper cw) {
		// Recomputes only when a different instance is passed. Callers that change the same
		// wrapper's modified state must call calcEnabled themselves.
		if (_cw != cw) {
			_cw = cw;
			calcEnabled();
		}
	}
	
	/**
	 * 有効状態を再評価する。
	 */
	public void calcEnabled() {
		// b gates every action. Save and Cancel also need a writable, modified wrapper; Test and
		// Hierarchy need an unmodified one. For example, a freshly edited wrapper enables Save and
		// Cancel and disables Test and Hierarchy until it is saved.
		boolean b = doCalcEnabled();
		_new.setEnabled(b);
		_refresh.setEnabled(b);
		_save.setEnabled(b && _cw != null && !_cw.isReadOnly() && _cw.isModified());
		_cancel.setEnabled(b && _cw != null && !_cw.isReadOnly() && _cw.isModified());
		_test.setEnabled(b && _cw != null && !_cw.isModified() && _cw.isTestEnabled());
		_hierarchy.setEnabled(b && _cw != null && !_cw.isModified() && _cw.getConnectionEntry() != null);
	}
	
	/**
	 * [Save]アクションを取得する。
	 * 
	 * @return Action
	 */
	public Action getSaveAction() {
		return _save;
	}
	
	/**
	 * デバッグ中でなく、ConnectionProviderが取得できる場合にtrueを返す。
	 */
	private boolean doCalcEnabled() {
		// Debugging disables everything; otherwise the result needs a root context that has a
		// connection provider.
		Application app = Application.getInstance();
		if (app.isDebugging())
			return false;
		
		RootContext root = _pane.getRootContext();
		if (root != null && root.getConnectionProvider() != null)
			return true;
		
		return false;
	}

	//--------------------------------------------------------------------------
	// [Inner Classes]
	//--------------------------------------------------------------------------

	/**
	 * [New Connection]アクション
	 */
	private class NewConnectionAction extends AbstractAction {
		private ConnectionMetaData _type;
		
		/**
		 * type may be null, in which case the dialog is opened without a preset type.
		 */
		public NewConnectionAction(ConnectionMetaData type) {
			_type = type;
			
			char key = 'N';
			putValue(Action.NAME, UI.POPUPMENU_NEW_CONNECTION + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newConnection.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_NEW_CONNECTION);
			// Enabled state is fixed at construction; calcEnabled updates only the shared
			// instance.
			setEnabled(doCalcEnabled());
		}

		public void actionPerformed(ActionEvent e) {
			// Root and provider are checked again because the state may have changed since
			// enabling.
			RootContext root = _pane.getRootContext();
			if (root == null)
				return;
			ConnectionProvider cp = root.getConnectionProvider();
			if (cp == null)
				return;
				
			ConnectionManager cm = _pane.getController().getManager();
			// If the dockable frame holding the pane is hidden, it is shown so the new connection
			// becomes visible.
			DockableFrame df = (DockableFrame)
				SwingUtilities.getAncestorOfClass(DockableFrame.class, _pane);
			if (df != null && df.isHidden())
				df.getDockingManager().showFrame(df.getKey(), false);
	
			NewConnectionDialog dlg = new NewConnectionDialog(
				Application.getInstance().getMainFrame(), cm, _pane.getController(), _type);
			try {
				UIUtil.showWindowFitOntoScreen(dlg);
				// A dialog that was not confirmed ends here with no changes.
				if (!dlg.isOK())
					return;
				String type = dlg.getConnectionMetaData().getName();
				// The name is validated first, then checked for duplicates within the chosen type.
				// Either error shows a message and ends without asking again.
				if (!ConnectionWrapper.isValidConnectionName(dlg.getName())) {
					MessageDialog.showError(2000,
						UI.LABEL_CONNECTION, dlg.getName());
					return;
				}
				if (_pane.getController().nameExists(type, dlg.getName())) {
					MessageDialog.showError(2005, dlg.getName());
					return;
				}
				ConnectionWrapper cw = cm.newInstance(type);
				cw.setName(dlg.getName());
				// Marked modified so it stays unsaved until Save passes it to the controller's
				// updateConnection.
				cw.setModified(true);
				_pane.getController().addConnection(cw);
				
				//detailsペインにフォーカスする。
				((DesignerApp)Application.getInstance()).getInspectorPane().requestFocus2();
			} finally {
				// Runs on every path, including the early returns above.
				dlg.dispose();
			}
		}
	}

	/**
	 * [Clone Connection]アクション
	 */
	private class CloneConnectionAction extends AbstractAction {
		
		public CloneConnectionAction() {
			char key = 'C';
			putValue(Action.NAME, UI.LABEL_CLONE + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			// Clone is disabled when no wrapper is selected or its type is read-only;
			// actionPerformed checks both conditions again.
			setEnabled(_cw != null &&
				!((ConnectionMetaData)_cw.getMetaData()).isReadOnly());
		}

		public void actionPerformed(ActionEvent e) {
			if (_cw == null || ((ConnectionMetaData)_cw.getMetaData()).isReadOnly())
				return;
			ConnectionController ctrl = _pane.getController();
			
			// Picks the first free name for the prompt. For a base "db", it tries "copy1_db", then
			// "copy2_db", and so on while nameExists reports a clash within the same object type.
			String base = _cw.getName();
			String name = "copy1_" + _cw.getName();
			for (int i=2; ctrl.nameExists(_cw.getObjectName(), name); i++)
				name = "copy" + Integer.toString(i) + "_" + base;
			// A cancelled prompt (null) or an invalid name ends the action. A duplicate shows
			// error 2005 and prompts again with that name.
			while (true) {
				name = MessageDialog.showInputDialog(
					Application.getInstance().getMainFrame(),
					UI.LABEL_CONNECTION_NAME, name);
				if (name == null)
					return;
				if (!ConnectionWrapper.isValidConnectionName(name)) {
					MessageDialog.showError(2000, UI.LABEL_CONNECTION, name);
					return;
				}
				if (ctrl.nameExists(_cw.getObjectName(), name))
					MessageDialog.showError(2005, name);
				else
					break;
			}

			ConnectionWrapper cw = (ConnectionWrapper)_cw.clone();
			cw.setName(name);
			// The copy gets no entry, so Hierarchy stays disabled for it, since calcEnabled needs
			// a non-null entry.
			cw.setConnectionEntry(null);
			cw.setModified(true);
			_pane.getController().addConnection(cw);
			
			//detailsペインにフォーカスする。
			((DesignerApp)Application.getInstance()).getInspectorPane().requestFocus2();
		}
	}

	/**
	 * [Register]アクション
	 */
	private class SaveConnectionAction extends AbstractAction {
		public SaveConnectionAction() {
			char key = 'S';
			putValue(Action.NAME, UI.POPUPMENU_SAVE + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("connectionRegister24.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REGISTER_CONNECTION);
		}

		public void actionPerformed(ActionEvent e) {
			// Does nothing for an unmodified wrapper. After an IOException, the error is shown and
			// calcEnabled still runs.
			if (_cw != null && _cw.isModified()) {
				try {
					_pane.getController().updateConnection(_cw);
				} catch (IOException ex) {
					MessageDialog.showError(ex);
				}
				calcEnabled();
			}
		}
	}

	/**
	 * [Cancel Update]アクション
	 */
	private class CancelConnectionAction extends AbstractAction {
		public CancelConnectionAction() {
			char key = 'C';
			putValue(Action.NAME, UI.POPUPMENU_CANCEL_UPDATE + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("connectionCancel24.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_CANCEL_CONNECTION);
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_cw != null && _cw.isModified()) {
				// Reverts the wrapper through the controller and then recomputes the enabled
				// state.
				_pane.getController().cancelModified(_cw);
				calcEnabled();
			}
		}
	}

	/**
	 * [Test Connection]アクション
	 */
	private class TestConnectionAction extends AbstractAction {
		public TestConnectionAction() {
			char key = 'T';
			putValue(Action.NAME, UI.TOOLTIP_TEST_CONNECTION + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("connectionTest24.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_TEST_CONNECTION);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Rechecks the same conditions calcEnabled uses for this action.
			if (_cw != null && !_cw.isModified()
				&& _cw.isTestEnabled()) {
				ConnectionProvider provider = _pane.getController().getConnectionProvider();
				if (provider == null)
					return;
				Frame f = Application.getInstance().getMainFrame();
				// Saves the frame's cursor and shows a wait cursor; the finally block restores it
				// even after an error.
				Cursor c = null;
				if (f != null) {
					c = f.getCursor();
					f.setCursor(Cursor.getPredefinedCursor(Frame.WAIT_CURSOR));	
				}
				try {
					ConnectionEntry entry = _cw.getConnectionEntry();
					String type = entry.getConnectionType();
					String name = entry.getName();
					TestResult ret = provider.testConnection(type, name);
					// If the test failed because OAuth authentication is required, authorization
					// is run and the tokens are stored. The test is then repeated once, and its
					// result is the one shown.
					if (!ret.isSucceed() && ret.getException() instanceof OAuthAuthenticationRequiredException) {
						OAuthConnectionEntry oauthEntry =
							(OAuthConnectionEntry)provider.getConnectionEntry(type, name);
						ProxyInfo proxyInfo = null;
						// Proxy settings for "https" are passed only when the entry asks to use
						// the proxy for OAuth.
						if (oauthEntry.useProxyOAuth())
						{
							proxyInfo = Application.getInstance().getProxySetting().getProxyInfo("https");
						}
						TokenResponse tokenResponse = OAuthUtil.authorize(oauthEntry, proxyInfo);
						provider.storeOAuthCredential(
							type, name, tokenResponse.getAccessToken(), tokenResponse.getRefreshToken());
						ret = provider.testConnection(type, name);
					}
					showTestResult(f, ret);
				} catch (IOException | ConnectionException ex) {
					MessageDialog.showError(ex);
				} finally {
					if (f != null)
						f.setCursor(c);
				}
			}
		}

		private void showTestResult(Frame f, TestResult ret) {
			// The dialog is disposed once setVisible returns, even if showing it throws.
			TestResultDialog dlg = new TestResultDialog(f, ret, _cw);
			try {
				dlg.setVisible(true);
			} finally {
				dlg.dispose();
			}
		}
	}
	
	/**
	 * [Hierarchy Connection]アクション
	 */
	private class HierarchyConnectionAction extends AbstractAction {
		
		public HierarchyConnectionAction() {
			char key = 'H';
			putValue(Action.NAME, UI.TOOLTIP_HIERARCHY_CONNECTION + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("ViewConnectionHierarchy24.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_HIERARCHY_CONNECTION);
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_cw == null)
				return;
			Application app = Application.getInstance();
			MainFrame mf = (MainFrame)app.getMainFrame();
			// A hidden "ConnectionHierarchy" frame is shown, and a visible one is activated. If
			// the frame is not found, the hierarchy pane still receives the entry.
			DockableFrame df = mf.getDockingManager().getFrame(
				"ConnectionHierarchy");
			if (df != null && df.isHidden())
				df.getDockingManager().showFrame(df.getKey(), false);
			else if (df != null)
				df.getDockingManager().activateFrame(df.getKey());

			ConnectionHierarchyPane pane = ((DesignerApp)app).getConnectionHierarchyPane();
			pane.setConnectionEntry(_cw.getConnectionEntry());
		}
	}

	/**
	 * [Remove Connection]アクション
	 */
	private class RemoveConnectionAction extends AbstractAction {
		
		public RemoveConnectionAction() {
			char key = 'D';
			putValue(Action.NAME, UI.POPUPMENU_DELETE + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			// Delete is enabled only for writable, user-defined wrappers; actionPerformed itself
			// checks only for null.
			setEnabled(_cw != null && !_cw.isReadOnly() && _cw.isUserDefined());
		}
		
		public void actionPerformed(ActionEvent e) {
			if (_cw == null)
				return;
			
			// Message 1005 asks for confirmation, and any answer other than 0 cancels.
			if (MessageDialog.showConfirm(
				1005, UI.LABEL_CONNECTION, _cw.getName(),
				0) != 0)
				return;
				
			try {
				_pane.getController().removeConnection(_cw);
				// Cleared only on success; after an IOException, _cw keeps the wrapper.
				_cw = null;
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
			
			calcEnabled();
		}
	}
	
	/**
	 * 指定した接続が削除可能な場合、確認後に削除する。
	 * 
	 * @param cw ConnectionWrapper
	 */
	public void remove(ConnectionWrapper cw) {
		// Applies the same rules as the Remove action to the given wrapper, but leaves _cw and the
		// enabled state unchanged.
		if (cw != null && !cw.isReadOnly() && cw.isUserDefined()) {
			if (MessageDialog.showConfirm(1005,
				UI.LABEL_CONNECTION, cw.getName(), 0) != 0)
				return;
				
			try {
				_pane.getController().removeConnection(cw);
			} catch (IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}

	/**
	 * [Refresh]アクション
	 */
	private class RefreshConnectionAction extends AbstractAction {
		
		public RefreshConnectionAction() {
			char key = 'R';
			putValue(Action.NAME, UI.POPUPMENU_REFRESH + "(" + key + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(key));
			putValue(Action.SMALL_ICON, IconConstants.getImageIcon("refresh.png"));
			putValue(Action.SHORT_DESCRIPTION, UI.TOOLTIP_REFRESH);
		}
		
		public void actionPerformed(ActionEvent e) {
			_pane.refresh();
		}
	}
}
