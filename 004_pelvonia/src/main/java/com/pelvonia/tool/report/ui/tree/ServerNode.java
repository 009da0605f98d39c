/*
 * Represents one server login in the report tool's tree. It shows ConnectionNode children only
 * while connected. connect or login creates a SchemaClient, and openConnectionsLeaf then builds
 * one child per connection entry; schema queries are forwarded to that client, so a successful
 * login must come first. It also keeps the selected table names for each connection, caches the
 * last fetched table list, and opens or closes the matching child when a ConnectionPane document
 * is activated or closed.
 */
package com.pelvonia.tool.report.ui.tree;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.VersionMismatchException;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.gui.resource.Resource;
import com.pelvonia.asteria.gui.util.ReconnectHandler;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.tool.report.SchemaClient;
import com.pelvonia.tool.report.resource.UiResources;
import com.pelvonia.tool.report.ui.MainFrameInterface;
import com.pelvonia.tool.report.ui.panel.ConnectionPane;
import com.pelvonia.tool.report.ui.panel.TableSelectListener;
import com.jidesoft.document.DocumentComponentEvent;
import com.jidesoft.document.DocumentComponentListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ServerNode extends HomeNode implements NodeIconProvider, RDBConnectionManagedNode,
		TableSelectListener, DocumentComponentListener {
	/**
	 * Shared by all nodes; each of the three icon getters picks one by connection state alone.
	 */
	private static final Icon ONLINE_ICON = IconConstants.getImageIcon("server_online.png");
	private static final Icon OFFLINE_ICON = IconConstants.getImageIcon("server_offline.png");

	private TreeNode _parent;
	private ServerInfo _info;

	private boolean _bConnected = false;
	private ServerTreeModel _model;
	/**
	 * Child ConnectionNodes; replaced by openConnectionsLeaf and cleared by disconnect, and
	 * reported as empty while disconnected.
	 */
	private Vector _list = new Vector();

	/**
	 * Replaced by a new client on every login attempt; it is unset until the first login, so calls
	 * that use it need a prior login.
	 */
	private SchemaClient _client;

	/**
	 * The last fetched table list and the connection it came from; getRDBTableList uses them as a
	 * one-entry cache.
	 */
	private String[] _tableNameList = null;
	private String _tableNameListConnection = null;
	/**
	 * Maps a connection name to its selected table names; a connection with no entry counts as
	 * having none.
	 */
	private Map<String, ArrayList<String>> _selectedTableNameMap = new HashMap<String, ArrayList<String>>();

	/**
	 * When no list is stored, a new list is returned without being stored, so callers that change
	 * it must pass it back through setTableNameList.
	 */
	private ArrayList<String> getSelectedTableNameListObject(String connectionName) {
		ArrayList<String> list = _selectedTableNameMap.get(connectionName);
		if (list == null) {
			list = new ArrayList<String>();
		}
		return list;
	}

	private void setTableNameList(String connectionName, ArrayList<String> list) {
		_selectedTableNameMap.put(connectionName, list);
	}

	public ServerNode(ServerTreeModel model, TreeNode parent, ServerInfo info) {
		_model = model;
		_parent = parent;
		_info = info;
	}

	/**
	 * Builds "address - /domain/user", skipping a domain of "/" and adding missing leading
	 * slashes: domain "/" and user "admin" give "host - /admin"; domain "sales" and user "bob"
	 * give "host - /sales/bob".
	 */
	public String getName() {
		StringBuffer buf = new StringBuffer();

		buf.append(_info.getAddress()).append(" - ");

		String domain = _info.getDomain();
		String user = _info.getUserName();
		// Construct "xxx/YYY/zzz"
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

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return getName();
	}

	/**
	 * Returns the full name of the folder.
	 * @return  the name of the node
	 */
	public String getFullName() {
		return getName() + "/";
	}

	/**
	 * Returns an enumeration of the child
	 * TreeNodes located under this node.
	 * @return an enumeration of this node's children, or null when not connected
	 * @see javax.swing.tree.DefaultMutableTreeNode#children
	 */
	public Enumeration children() {
		// Returns null, not an empty enumeration, while disconnected, so callers must check for
		// it.
		if (isConnected()) {
			return _list.elements();
		}
		return null;
	}

	/**
	 * Returns true since a server node can have children.
	 */
	public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * Returns the child TreeNode at index.
	 *
	 * @return the TreeNode at index
	 */
	public TreeNode getChildAt(int childIndex) {
		if (isConnected()) {
			return (TreeNode) _list.get(childIndex);
		}
		return null;
	}

	/**
	 * Returns the number of child TreeNodes under this node
	 * @return the number of child TreeNodes under this node
	 * @see javax.swing.tree.DefaultMutableTreeNode#getChildCount
	 */
	public int getChildCount() {
		if (isConnected()) {
			return _list.size();
		}
		return 0;
	}

	/**
	 * Returns the index of a particular child node
	 * @param node the child's TreeNode to locate
	 * @return the index of node
	 * in the children of this node
	 * @see javax.swing.tree.DefaultMutableTreeNode#getIndex
	 */
	public int getIndex(TreeNode node) {
		if (isConnected()) {
			return _list.indexOf(node);
		}
		return -1;
	}

	/**
	 * @return the parent node
	 */
	public TreeNode getParent() {
		return _parent;
	}

	public void setParent(TreeNode parent) {
		_parent = parent;
	}

	/**
	 * @return false since server nodes can have children
	 * @see javax.swing.tree.DefaultMutableTreeNode#isLeaf
	 */
	public boolean isLeaf() {
		return false;
	}

	/**
	 * Two server nodes are equal when their ServerInfo values are equal; any other node, or null,
	 * gives false.
	 */
	public boolean equals(TreeNode node) {
		if (node instanceof ServerNode) {
			return this.getServerInfo().equals(((ServerNode) node).getServerInfo());
		}
		return false;
	}

	public Icon getClosedIcon() {
		if (isConnected()) {
			return ONLINE_ICON;
		}
		return OFFLINE_ICON;
	}

	public Icon getLeafIcon() {
		if (isConnected()) {
			return ONLINE_ICON;
		}
		return OFFLINE_ICON;
	}

	public Icon getOpenIcon() {
		if (isConnected()) {
			return ONLINE_ICON;
		}
		return OFFLINE_ICON;
	}

	/**
	 * 接続しているかどうかを返す。
	 *
	 * @return 接続しているかどうか true の場合は接続中。false の場合は切断中。
	 */
	public boolean isConnected() {
		return _bConnected;
	}

	/**
	 * 切断するメソッド。
	 * 既に接続していない場合は false を返す。
	 * @return 切断後の接続状態 (常に false)
	 */
	public boolean disconnect() {
		// Already disconnected: returns false without touching the client.
		if (!isConnected()) {
			return false;
		}
		// The client is logged out before the flag is cleared; then the children are dropped and
		// the change is reported.
		logout();
		_bConnected = false;

		_list.clear();
		fireTreeNodesRemoved();
		return _bConnected;
	}

	/**
	 * 接続
	 * すでに接続中の場合は常にtrueを返す。未接続の場合はLoginDialogを表示する。
	 *
	 * @return Connect していたら true
	 */
	public boolean connect(MainFrameInterface app) {
		if (isConnected()) {
			return true;
		}

		String addr = _info.getAddress();
		String username = _info.getUserName();
		String domain = _info.getDomain();
		Password password = _info.getPassword();
		boolean isConnectWithSsl = _info.isConnectWithSsl();

		// The shared dialog is locked into fixed mode and prefilled with this node's stored login
		// values.
		LoginDialog loginDlg = LoginDialog.getCachedInstance();

		loginDlg.setFixedMode(true);

		loginDlg.setAddress(addr, isConnectWithSsl);
		loginDlg.setUserName(username);
		loginDlg.setPassword(password);
		loginDlg.setDomain(domain);

		ServerInfo info;

		// Repeats until a login succeeds or the user cancels; each failed login has already shown
		// its error.
		do {
			UIUtil.showWindowFitOntoScreen(loginDlg);
			if (!loginDlg.isOK()) {
				// canceled
				return false;
			}

			info = loginDlg.getServerInfo();

		} while (!login(info, loginDlg.getPassword()));

		// The node keeps the values entered in the dialog only after a successful login, which
		// changes getName's result.
		_info = info;
		openConnectionsLeaf();
		return true;
	}

	public void openConnectionsLeaf() {
		// buildChildNode returns null when there are no entries or the fetch failed.
		_list = buildChildNode(this);
		// no connection entries: keep an empty child list
		if (_list == null) {
			_list = new Vector();
		}
		fireTreeNodesInserted();
	}

	public boolean login(ServerInfo info, Password password) {
		// The URL comes from the address and SSL flag, and the user name is made canonical from
		// domain and user.
		String url = LoginUtil.getURLfromAddress(info.getAddress(), info.isConnectWithSsl());
		String username = LoginUtil.getCanonicalUserName(info.getDomain(), info.getUserName());

		_client = new SchemaClient(url);

		// set proxy
		ProxySetting.getDefaultProxySetting().applyTo(_client);

		try {
			// Tries up to three times; a final IOException shows an error and leaves the node
			// disconnected.
			login(username, password, 3);
			_bConnected = true;
		} catch (IOException ex) {
			MessageDialog.showError(ex);
			_bConnected = false;
		}

		return _bConnected;
	}

	/**
	 * count rises before each attempt, so with retryCount 3, failures on attempts 1 and 2 are
	 * swallowed and the third is rethrown. A VersionMismatchException is rethrown at once.
	 */
	private void login(String username, Password password, int retryCount) throws IOException {
		int count = 0;
		while (count < retryCount) {
			try {
				count++;

				_client.login(username, password, LoginUtil.getDefaultLifetime());

				// The IOException thrown here for an old server version is caught by the
				// IOException handler below, so it is retried like any other failure until the
				// last attempt.
				if (_client.validateServerVersion() == -1) {
					_client.logout();
					throw new IOException(Resource.getString("LoginDialog.VERSION.OLD"));
				}

				// The reconnect handler is installed only after a successful, version-checked
				// login.
				_client.setRetryHandler(new ReconnectHandler(UiResources.get("APPLICATION_NAME"), LoginUtil
						.getDefaultLifetime()));
				return;
			} catch (VersionMismatchException ex) {
				throw ex;
			} catch (IOException ex) {
				// 最後のリトライでのエラーの場合投げる
				if (count >= retryCount) {
					throw ex;
				}
			}
		}
	}

	/**
	 * An AsteriaClientException during logout is ignored, so disconnect still completes; any other
	 * throwable propagates.
	 */
	private void logout() {
		try {
			_client.logout();
		} catch (AsteriaClientException ex) {
			;
		} catch (Throwable t) {
			throw t;
		}
	}

	/****************************
	 *
	 *	TreeModel Connecting
	 *
	 ****************************/

	protected Vector buildChildNode(TreeNode node) {
		return buildChildren(node);
	}

	private Vector buildChildren(TreeNode node) {
		try {
			// The node must implement RDBConnectionManagedNode; here it is this node, which asks
			// its own client.
			ConnectionEntry[] entries = ((RDBConnectionManagedNode) node).getConnectionList();
			return buildChildren(entries);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private Vector buildChildren(ConnectionEntry[] entries) {
		// Returns null, not an empty Vector, for null or empty input.
		if ((entries == null) || (entries.length == 0)) {
			return null;
		}

		Vector list = new Vector();

		ConnectionEntry entry;
		for (int i = 0; i < entries.length; i++) {
			entry = entries[i];
			// Each entry becomes one child with this node as parent, named after the entry.
			list.add(new ConnectionNode(this, entry.getName()));
		}
		return list;
	}

	public ServerInfo getServerInfo() {
		return _info;
	}

	public ServerTreeModel getServerModel() {
		return _model;
	}

	/**
	 * <code>TreeModelEvent</code> を生成しイベントをファイヤします。
	 */
	private void fireTreeNodesInserted() {
		Object[] listeners = _model.getEventListenerList().getListeners(TreeModelListener.class);
		// With no listeners, no event is built.
		if ((listeners == null) || (listeners.length == 0)) {
			return;
		}

		TreePath path = new TreePath(this);
		// The TreePath is the event source and this node's path to the root is the changed path,
		// so listeners rebuild the subtree under this node.
		TreeModelEvent e = new TreeModelEvent(path, _model.getPathToRoot(this));

		int m = listeners.length;
		for (int i = 0; i < m; i++) {
			TreeModelListener l = (TreeModelListener) listeners[i];
			// TODO: ConnectionNode のchildrenCount をとる
			l.treeStructureChanged(e);
		}

	}

	private void fireTreeNodesRemoved() {
		Object[] listeners = _model.getEventListenerList().getListeners(TreeModelListener.class);
		if ((listeners == null) || (listeners.length == 0)) {
			return;
		}

		TreePath path = new TreePath(this);
		// The changed path is the parent's, so listeners rebuild from the parent down after the
		// children are dropped.
		TreeModelEvent e = new TreeModelEvent(path, _model.getPathToRoot(_parent));

		int m = listeners.length;
		for (int i = 0; i < m; i++) {
			TreeModelListener l = (TreeModelListener) listeners[i];
			l.treeStructureChanged(e);
		}
	}

	/**
	 * Adds only when absent and removes only when present, so the list never holds duplicates.
	 */
	public void tableSelectChanged(String connectionName, String tableName, boolean selected) {
		ArrayList<String> selectedTableNameList = this.getSelectedTableNameListObject(connectionName);
		if (selected) {
			if (!selectedTableNameList.contains(tableName)) {
				selectedTableNameList.add(tableName);
			}
		} else {
			if (selectedTableNameList.contains(tableName)) {
				selectedTableNameList.remove(tableName);
			}
		}
		this.setTableNameList(connectionName, selectedTableNameList);
	}

	public String[] getSelectedTableNameList(String connectionName) {
		ArrayList<String> selectedTableNameList = this.getSelectedTableNameListObject(connectionName);
		// Returns an array copy; an unknown connection gives an empty array.
		return selectedTableNameList.toArray(new String[selectedTableNameList.size()]);
	}

	public void clearSelectedTable(String connectionName) {
		ArrayList<String> selectedTableNameList = this.getSelectedTableNameListObject(connectionName);
		selectedTableNameList.clear();
		this.setTableNameList(connectionName, selectedTableNameList);
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.tool.report.ui.tree.RDBConnectionManagedNode#getRDBTableList(java.lang.String, boolean)
	 */
	public String[] getRDBTableList(String connectionName, boolean useCache) throws IOException {
		// The cached list is used only when the last fetch was for the same connection; otherwise
		// the list is fetched.
		if (useCache && _tableNameList != null && Objects.equals(connectionName, _tableNameListConnection)) {
			return _tableNameList;
		} else {
			// A fresh fetch also refreshes the cache for this connection.
			return getRDBTableList(connectionName, 3);
		}
	}

	/**
	 * Same retry pattern as login: with retryCount 3, only the third failure is rethrown.
	 */
	private String[] getRDBTableList(String connectionName, int retryCount) throws IOException {
		int count = 0;
		while (count < retryCount) {
			try {
				count++;
				_tableNameList = _client.getRDBTableList(connectionName);
				// Records the connection so a later call with useCache true can reuse this list.
				_tableNameListConnection = connectionName;
				return _tableNameList;
			} catch (IOException ex) {
				// 最後のリトライでのエラーの場合投げる
				if (count >= retryCount) {
					throw ex;
				}
			}
		}
		// Reached only when retryCount is zero or less, because otherwise the loop returns or
		// rethrows.
		throw new IOException("Failed getRDBTableList : 3 times...");
	}

	public byte[] getSchemaSpecifications(String connectionName, String[] tableList, String title, String author,
			String date, String design, boolean isXML) throws Exception {
		// Fixed order passed to the client: isXML as "true" or "false", then title, author, date
		// and design.
		String[] documentInfo = new String[5];
		documentInfo[0] = String.valueOf(isXML);
		documentInfo[1] = title;
		documentInfo[2] = author;
		documentInfo[3] = date;
		documentInfo[4] = design;
		return _client.execute(null, connectionName, tableList, documentInfo);
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.tool.report.ui.tree.RDBConnectionManagedNode#getConnectionList()
	 */
	public ConnectionEntry[] getConnectionList() throws IOException {
		return _client.getConnectionList(null);
	}

	/* (非 Javadoc)
	 * @see com.pelvonia.tool.report.ui.tree.RDBConnectionManagedNode#getRDBFieldList(java.lang.String, java.lang.String)
	 */
	public ColumnInfo[] getRDBFieldList(String connectionName, String tableName) throws IOException {
		return _client.getRDBFieldList(connectionName, tableName);
	}

	public void openConnectionNode(String connectionName) {
		// Opens the first child whose name matches. While disconnected the count is 0, so nothing
		// happens; every child is a ConnectionNode because buildChildren adds only those.
		for (int i = 0; i < this.getChildCount(); i++) {
			ConnectionNode cn = (ConnectionNode) getChildAt(i);
			if (cn.getName().equals(connectionName)) {
				cn.open();
				break;
			}
		}
	}

	public void closeConnectionNode(String connectionName) {
		// Closes the first child whose name matches, in the same way as openConnectionNode.
		for (int i = 0; i < this.getChildCount(); i++) {
			ConnectionNode cn = (ConnectionNode) getChildAt(i);
			if (cn.getName().equals(connectionName)) {
				cn.close();
				break;
			}
		}
	}

	/**
	 * フレームにフォーカス時、対応するノードを開くメソッドです。
	 */
	public void documentComponentActivated(DocumentComponentEvent event) {
		// Every document component reaching this listener is cast to ConnectionPane.
		ConnectionPane pane = (ConnectionPane) event.getDocumentComponent();
		openConnectionNode(pane.getConnectionName());
	}

	/**
	 * フレームが閉じられた時、対応するノードを閉じます。
	 */
	public void documentComponentClosed(DocumentComponentEvent event) {
		ConnectionPane pane = (ConnectionPane) event.getDocumentComponent();
		closeConnectionNode(pane.getConnectionName());
	}

	/**
	 * The remaining document events are ignored.
	 */
	public void documentComponentClosing(DocumentComponentEvent arg0) {}

	public void documentComponentDeactivated(DocumentComponentEvent arg0) {}

	public void documentComponentMoved(DocumentComponentEvent arg0) {}

	public void documentComponentMoving(DocumentComponentEvent arg0) {}

	public void documentComponentOpened(DocumentComponentEvent arg0) {}

}
