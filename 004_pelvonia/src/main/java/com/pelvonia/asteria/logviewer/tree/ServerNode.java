/*
 * Shows one server as a node in the log viewer's server tree and holds the LogClient used to reach
 * that server. connect shows the login dialog until login succeeds or the user cancels. A
 * successful login sets the connected flag, and that flag decides whether the node exposes its
 * children and which icon it shows. Connecting and disconnecting tell the model's
 * TreeModelListeners that every child was inserted or removed. The parent passed in must be a
 * ServerTreeModel, because the event methods and getServerModel cast it to that type.
 */
package com.pelvonia.asteria.logviewer.tree;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.VersionMismatchException;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.gui.resource.Resource;
import com.pelvonia.asteria.gui.util.ReconnectHandler;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.LogListProvider;
import com.pelvonia.asteria.log.soap.LogClient;
import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * 
 * サーバーのノード. <br>
 * 接続中は子ノードを持ち、サーバーへアクセスするためのクライアントを保持します.
 */
public class ServerNode
		extends HomeNode
		implements NodeIconProvider {

	// 親ノード
	private TreeNode _parent;

	// サーバー情報
	private ServerInfo _info;

	// 接続状態
	private boolean _bConnected = false;

	// ツリーモデル
	private ServerTreeModel _model;

	// 子ノードのリスト
	private Vector _list = new Vector();

	// クライアント
	private LogClient _client;

	// リストプロバイダ
	private LogListProvider _provider;

	// 接続のポップアイコン
	private static final Icon ONLINE_ICON = IconConstants.getImageIcon("server_online.png");

	// 未接続のポップアイコン
	private static final Icon OFFLINE_ICON = IconConstants.getImageIcon("server_offline.png");
	
	// 昔のログを表示する件数
	private static int	VIEW_PAST_COUNT	= 5;

	/**
	 * コンストラクタ
	 * 
	 * @param aParent
	 *            親ノード
	 * @param aInfo
	 *            サーバー情報
	 */
	public ServerNode(TreeNode aParent, ServerInfo aInfo) {
		_parent = aParent;
		_info = aInfo;
		// The child list is built once here from the inherited buildChildNode and kept for the
		// node's lifetime; only its visibility changes with the connection state.
		_list = buildChildNode(this);
	}

	// @see HomeNode.java
	public String getName() {
		// Builds "address - /domain/user" and adds a leading slash only where a part lacks one; a
		// domain of "/" is left out. For example, address "host", domain "sales" and user "bob"
		// give "host - /sales/bob", while domain "/" with user "admin" gives "host - /admin".
		StringBuffer buf = new StringBuffer();
		buf.append(_info.getAddress()).append(" - ");

		String domain = _info.getDomain();
		String user = _info.getUserName();
		if (!domain.equals("/")) {
			if (!domain.startsWith("/")) {
				buf.append("/");
			}
			buf.append(domain);
		}

		if (!user.startsWith("/")) {
			buf.append("/");
		}
		buf.append(user);

		return buf.toString();
	}

	// オブジェクトの文字列表現を返します.
	public String toString() {
		return this.getName();
	}

	// @see HomeNode.java
	public String getFullName() {
		return this.getName() + "/";
	}

	// @see HomeNode.java
	public Enumeration children() {
		// Returns null rather than an empty enumeration while disconnected, so callers must check
		// the result.
		if (isConnected()) {
			return _list.elements();
		}
		return null;
	}

	// @see HomeNode.java
	public boolean getAllowsChildren() {
		return true;
	}

	// @see HomeNode.java
	public TreeNode getChildAt(int childIndex) {
		if (isConnected()) {
			// Throws from Vector.get if the index is outside the child list while connected.
			return (TreeNode) _list.get(childIndex);
		}
		return null;
	}

	// @see HomeNode.java
	public int getChildCount() {
		if (isConnected()) {
			return _list.size();
		}
		return 0;
	}

	// @see HomeNode.java
	public int getIndex(TreeNode node) {
		if (isConnected()) {
			return _list.indexOf(node);
		}
		return -1;
	}

	// @see HomeNode.java
	public TreeNode getParent() {
		return _parent;
	}

	// @see HomeNode.java
	public boolean isLeaf() {
		return false;
	}

	// @see HomeNode.java
	public Icon getClosedIcon() {
		if (isConnected()) {
			return ONLINE_ICON;
		}
		return OFFLINE_ICON;
	}

	// @see HomeNode.java
	public Icon getLeafIcon() {
		if (isConnected()) {
			return ONLINE_ICON;
		}
		return OFFLINE_ICON;
	}

	// @see HomeNode.java
	public Icon getOpenIcon() {
		if (isConnected()) {
			return ONLINE_ICON;
		}
		return OFFLINE_ICON;
	}

	// 接続されているかを返します.
	public boolean isConnected() {
		return _bConnected;
	}

	public boolean disconnect() {
		// Returns false straight away when there is no session to close.
		if (!isConnected()) {
			return false;
		}
		// Logout runs before the flag is cleared. fireTreeNodesRemoved still reports every entry
		// of _list, because the list itself is never emptied.
		logout();
		_bConnected = false;
		this.fireTreeNodesRemoved();
		return _bConnected;
	}

	// Connects the server node; returns false if the login dialog is cancelled.
	public boolean connect(LogApp app) {
		// An existing connection is reused, and the dialog is not shown again.
		if (isConnected()) {
			return true;
		}
		String addr = _info.getAddress();
		boolean isConnectWithSsl = _info.isConnectWithSsl();
		String username = _info.getUserName();
		String domain = _info.getDomain();
		Password password = _info.getPassword();
		
		// The shared login dialog is pre-filled from the stored ServerInfo, so the user only
		// confirms or edits the values.
		LoginDialog loginDlg = LoginDialog.getCachedInstance();
		loginDlg.setFixedMode(true);
		loginDlg.setAddress(addr,isConnectWithSsl);
		loginDlg.setUserName(username);
		loginDlg.setPassword(password);
		loginDlg.setDomain(domain);
		
		ServerInfo info;
		// Keeps showing the dialog after each failed login, which has already shown its own error.
		// Only a cancel leaves the loop without a connection.
		do {
			UIUtil.showWindowFitOntoScreen(loginDlg);
			if (loginDlg.isOK() == false) {
				return false;
			}
			info=loginDlg.getServerInfo();
			login(info, loginDlg.getPassword());
		} while ( isConnected() == false);
		// The stored info is replaced by the dialog's values only after a login has succeeded.
		_info=info;
		
		fireTreeNodesInserted();
		return true;
	}

	public boolean login(ServerInfo info, Password password) {
		// Each call creates a new LogClient, so a retry after a failure starts from a fresh client
		// with the proxy applied again.
		String url = LoginUtil.getURLfromAddress(info.getAddress(), info.isConnectWithSsl());
		String username = LoginUtil.getCanonicalUserName(info.getDomain(), info.getUserName());

		// 接続作業
		_client = new LogClient(url);

		// settings proxy
		ProxySetting.getDefaultProxySetting().applyTo(_client);

		try {
			// _clientの取得
			_client.login(username, password, LoginUtil.getDefaultLifetime());

			// Versionチェック
			if (_client.validateServerVersion() == -1) {
				// A version result of -1 goes through the same IOException handler as network
				// errors, so the user sees the same error dialog.
				throw new IOException(Resource.getString("LoginDialog.VERSION.OLD"));
			}

			_client.setRetryHandler(new ReconnectHandler(LogApp.APPLICATION_NAME, LoginUtil
					.getDefaultLifetime()));

			// The flag is set only after login, the version check and the retry-handler setup have
			// all completed without an exception.
			_bConnected = true;
		} catch (VersionMismatchException e) {
			// Each mismatch status maps to its own resource message; any status other than
			// SERVER_OLD or SERVER_NEW shows the UNKNOWN text.
			VersionMismatchException.STATUS status = e.getStatus();

			if (status == VersionMismatchException.STATUS.SERVER_OLD) {
				MessageDialog.showError(Resource.getString("LoginDialog.VERSION.OLD"));

			} else if (status == VersionMismatchException.STATUS.SERVER_NEW) {
				MessageDialog.showError(Resource.getString("LoginDialog.VERSION.NEW"));

			} else {
				MessageDialog.showError(Resource.getString("LoginDialog.VERSION.UNKNOWN"));
			}
			_bConnected = false;
		} catch (IOException ex) {
			MessageDialog.showError(ex);
			_bConnected = false;
		}

		return _bConnected;
	}

	private void logout() {
		// A failing logout is ignored, so disconnect always goes on to clear the flag.
		try {
			// disconnect
			_client.logout();
		} catch (AsteriaClientException ex) {
			// do nothing
		}
	}

	/**
	 * the Server nodeで指定されたサーバ識別情報の取得関数 Gets server identification information specified by
	 * the Server node.
	 * 
	 * @return サーバー識別情報 server identification information
	 */
	public ServerInfo getServerInfo() {
		return _info;
	}

	/**
	 * Server nodeを所持するモデルを返します.
	 * 
	 * @return model
	 */
	public ServerTreeModel getServerModel() {
		return (ServerTreeModel) _parent;
	}

	private void fireTreeNodesInserted() {
		// The event has this node as source, the path parent then this node, indices 0 to n-1 and
		// all children; with three children the indices are {0,1,2}. Nothing is built when no
		// listener is registered.
		ServerTreeModel model = (ServerTreeModel) _parent;
		TreeModelListener[] el = (TreeModelListener[]) model.getEventListenerList().getListeners(
				TreeModelListener.class);
		if (el != null && el.length != 0) {
			TreePath parent = new TreePath(this.getParent());
			TreePath path = parent.pathByAddingChild(this);
			TreeModelEvent e = new TreeModelEvent(this, path, getAddChildindics(), getChildren());
			int m = el.length;
			for (int i = 0; i < m; i++) {
				TreeModelListener l = el[i];
				l.treeNodesInserted(e);
			}
		}
	}

	private void fireTreeNodesRemoved() {
		ServerTreeModel model = (ServerTreeModel) _parent;
		TreeModelListener[] el = (TreeModelListener[]) model.getEventListenerList().getListeners(
				TreeModelListener.class);
		if (el != null && el.length != 0) {
			TreePath parent = new TreePath(this.getParent());
			TreePath path = parent.pathByAddingChild(this);
			TreeModelEvent e = new TreeModelEvent(this, path, getAddChildindics(), getChildren());
			int m = el.length;
			for (int i = 0; i < m; i++) {
				TreeModelListener l = el[i];
				l.treeNodesRemoved(e);
			}
		}
	}

	/**
	 * 現在表示されている子ノードの配列を返します.
	 */
	private Object[] getChildren() {
		// Copies the current list into a new array, so listeners never hold a reference to _list
		// itself.
		Object[] childrens = new Object[_list.size()];
		int m = _list.size();
		for (int i = 0; i < m; i++) {
			childrens[i] = _list.get(i);
		}
		return childrens;
	}

	/**
	 * 新規に追加された可能性があるノードの位置を表す配列を返します
	 * 
	 * @return int[] 新規に追加された可能性があるノードの位置を表す配列
	 */
	private int[] getAddChildindics() {
		// The result is always the sequence 0 to size-1, matching getChildren one for one.
		int[] num = new int[_list.size()];
		int m = _list.size();
		for (int i = 0; i < m; i++) {
			num[i] = i;
		}
		return num;
	}

	/**
	 * equals the ServerInfo.
	 * 
	 * @return boolean
	 */
	public boolean equals(TreeNode node) {
		// This overloads rather than overrides Object.equals, so it is only picked when the
		// argument's static type is TreeNode. Two nodes match when their ServerInfo objects are
		// equal.
		if (node instanceof ServerNode) {
			return this.getServerInfo().equals(((ServerNode) node).getServerInfo());
		} else {
			return false;
		}
	}

	public LogClient getLogClient() {
		return _client;
	}
	
	public LogListProvider getLogListProvider() throws IOException{
		// Requires a prior login, because _client is only created in login. The provider is also
		// kept in _provider.
		_provider =  _client.getLogListProvider();
		return _provider;
	}
	
	public LogItemProvider getLogItemProvider(String fileName) throws IOException{
		return _client.getLogItemProvider(fileName);
	} 

}
