/*
 * Represents one server in the connection tree. It logs in through a login dialog and a REST
 * client, then lists that server's connections as child ConnectionNode objects, and shows an
 * online or offline icon by connection state. The connected flag gates every child accessor, so a
 * disconnected node reports no children. Logins and table-list fetches retry up to three times,
 * and the last table list is cached together with its connection name. Per-connection table
 * selections from TableSelectListener are kept in a map, and document activation and closing
 * events open or close the matching child node.
 */
package com.pelvonia.tool.report.ui.tree;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.gui.util.ReconnectHandler;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.tool.report.ExternalSchemaClient;
import com.pelvonia.asteria.rest.RestCallHandler;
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

public class ServerNode extends HomeNode implements NodeIconProvider, RDBConnectionManagedNode, TableSelectListener, DocumentComponentListener
{

	/**
	 * Shared by all server nodes; each icon getter picks one of these two by the connected flag.
	 */
	private static final Icon ONLINE_ICON;
	private static final Icon OFFLINE_ICON;
	
	static {
		ONLINE_ICON = IconConstants.getImageIcon("server_online.png");
		OFFLINE_ICON = IconConstants.getImageIcon("server_offline.png");
	}
	
	private TreeNode _parent;
	private ServerInfo _info;
	/**
	 * Written by login and disconnect; while false the node reports no children and shows the
	 * offline icon.
	 */
	private boolean _bConnected = false;
	private ServerTreeModel _model;

	/**
	 * Child ConnectionNode objects, replaced by openConnectionsLeaf and cleared on disconnect;
	 * reachable through the TreeNode methods only while connected.
	 */
	private Vector _list = new Vector();

	/**
	 * Created anew on each login call, so the calls that fetch connections, tables, columns or
	 * specifications need a login to have run first.
	 */
	private ExternalSchemaClient _client;
		
	/**
	 * Holds the last table list fetched, for the connection that _tableNameListConnection names.
	 * Stays null until the first uncached fetch.
	 */
	private String[] _tableNameList = null;
	/**
	 * Paired with _tableNameList so a cached list is returned only for the connection it was
	 * fetched from.
	 */
	private String _tableNameListConnection = null;
	/**
	 * Selected table names per connection, in selection order and without duplicates, maintained
	 * by tableSelectChanged.
	 */
	private Map<String, ArrayList<String>> _selectedTableNameMap = new HashMap<String, ArrayList<String>>();
	
	/**
	 * Returns the stored list, or a fresh empty one that is not yet in the map; a caller that
	 * changes it must store it with setTableNameList for the change to persist.
	 */
	private ArrayList<String> getSelectedTableNameListObject(String connectionName) {
		ArrayList<String> list = _selectedTableNameMap.get(connectionName);
		if (list == null)
			list = new ArrayList<String>();
		return list;
	}
	
	private void setTableNameList(String connectionName, ArrayList<String> list) {
		_selectedTableNameMap.put(connectionName, list);
	}

	public ServerNode(ServerTreeModel model, TreeNode parent, ServerInfo info)
	{
		super();
		_model = model;
		_parent = parent;
		_info = info;
	}

	/**
	 * 화면에 보여질 이름을 반환한다. (address - domain/username)
	 */
	public String getName()
	{
		// Builds the address, then domain and user each behind one slash, skipping a domain of
		// exactly "/": address host, domain dev, user admin gives "host - /dev/admin"; with domain
		// "/" it gives "host - /admin". Domain and user must be non-null.
		StringBuffer buf = new StringBuffer();
		buf.append(_info.getAddress()).append(" - ");

		String domain = _info.getDomain();
		String user = _info.getUserName();
		if(!domain.equals("/"))
		{
			if(!domain.startsWith("/"))
			{
				buf.append("/");
			}
			buf.append(domain);
		}
		if(!user.startsWith("/"))
		{
			buf.append("/");
		}
		buf.append(user);
		return buf.toString();
	}
	
	public String toString()
	{
		return getName();
	}

	/**
	 * 노드의 전체 이름을 반환한다. (이름 + "/")
	 */
	public String getFullName()
	{
		return getName() + "/";
	}

	/**
	 * 하위노드들을 반환한다.
	 */
	public Enumeration children()
	{
		// Returns null rather than an empty enumeration while disconnected.
		if (isConnected())
		{
			return _list.elements();
		}
		return null;
	}

	public boolean getAllowsChildren()
	{
			return true;
	}

	/**
	 * 하위노드를 반환한다.
	 */
	public TreeNode getChildAt(int childIndex)
	{
		if (isConnected())
		{
			return (TreeNode) _list.get(childIndex);
		}
		return null;
	}

	/**
	 * 하위노드 갯수를 반환한다.
	 */
	public int getChildCount()
	{
		if (isConnected())
		{
			return _list.size();
		}
		return 0;
	}

	/**
	 * 노드객체의 위치를 구한다.
	 */
	public int getIndex(TreeNode node)
	{
		if (isConnected())
		{
			return _list.indexOf(node);
		}
		return -1;
	}

	/**
	 * 상위노드를 반환한다.
	 */
	public TreeNode getParent()
	{
		return _parent;
	}

	/**
	 * 상위노드를 셋팅한다.
	 */
	public void setParent(TreeNode parent)
	{
		_parent = parent;
	}

	/**
	 * 노드의 종료여부를 확인.
	 */
	public boolean isLeaf()
	{
		return false;
	}

	/**
	 * 같은 종류의 노드객체인지 확인.
	 */
	public boolean equals(TreeNode node)
	{
		// Two server nodes are equal when their ServerInfo objects are equal; any other node type
		// is unequal.
		if (node instanceof ServerNode)
		{
			return getServerInfo().equals(((ServerNode) node).getServerInfo());
		}
		return false;
	}

	/**
	 * 서버의 접속여부에 따른 Icon 변경 - 접속 중인 서버 / 재접속이 필요한 서버
	 */
	public Icon getClosedIcon()
	{
		if (isConnected())
		{
			return ONLINE_ICON;
		}
		else
		{
			return OFFLINE_ICON;
		}
	}

	/**
	 * 서버의 접속여부에 따른 Icon 변경 - 접속 중인 서버 / 재접속이 필요한 서버
	 */
	public Icon getLeafIcon()
	{
		if (isConnected())
		{
			return ONLINE_ICON;
		}
		else
		{
			return OFFLINE_ICON;
		}
	}

	/**
	 * 서버의 접속여부에 따른 Icon 변경 - 접속 중인 서버 / 재접속이 필요한 서버
	 */
	public Icon getOpenIcon()
	{
		if (isConnected())
		{
			return ONLINE_ICON;
		}
		else
		{
			return OFFLINE_ICON;
		}
	}

	public boolean isConnected()
	{
		return _bConnected;
	}

	/**
	 * 연결 해제
	 * @return
	 */
	public boolean disconnect()
	{
		// Logs out, drops the children and notifies listeners only when connected; the return
		// value is always false, since the flag is either cleared here or was already false.
		if (isConnected())
		{
			logout();
			_bConnected = false;
			_list.clear();
			fireTreeNodesRemoved();
		}
		return _bConnected;
	}

	/**
	 * 연결
	 * @return
	 */
	public boolean connect(MainFrameInterface app)
	{
		// Already connected counts as success without showing the dialog.
		if (isConnected())
		{
			return true;
		}
		String addr = _info.getAddress();
		String username = _info.getUserName();
		String domain = _info.getDomain();
		Password password = _info.getPassword();
		boolean isConnectWithSsl = _info.isConnectWithSsl();
		
		// The shared dialog is prefilled from the stored ServerInfo and put in fixed mode before
		// it is shown.
		LoginDialog loginDlg = LoginDialog.getCachedInstance();
		loginDlg.setFixedMode(true);
		loginDlg.setAddress(addr, isConnectWithSsl);
		loginDlg.setUserName(username);
		loginDlg.setPassword(password);
		loginDlg.setDomain(domain);

		ServerInfo info;
        // Shows the dialog again after each failed login (login has already shown the error), and
        // ends only on success or when the user cancels, which returns false.
        while (true) {
	        UIUtil.showWindowFitOntoScreen(loginDlg);
	        
			if (!loginDlg.isOK())
				return false;

			info = loginDlg.getServerInfo();
			if (login(info, loginDlg.getPassword()))
				break;
        }

		// The stored info is replaced by the dialog's values only after a successful login; then
		// the children are built from the server.
		_info = info;
		openConnectionsLeaf();
		return true;
	}

	public void openConnectionsLeaf() {
		// buildChildNode yields null on a fetch error or an empty connection list; replacing that
		// with an empty Vector keeps the child accessors from failing.
		_list = buildChildNode(this);
		if (_list == null)
			_list = new Vector();
		fireTreeNodesInserted();
	}
	
	public boolean login(ServerInfo info, Password password)
	{
		String url = LoginUtil.getRESTBaseURLfromAddress(info.getAddress(), info.isConnectWithSsl());
		String username = LoginUtil.getCanonicalUserName(info.getDomain(), info.getUserName());

		// Each login builds a new client from the address and SSL flag and applies the default
		// proxy setting before any request.
		_client = new ExternalSchemaClient(new RestCallHandler(url));
		ProxySetting.getDefaultProxySetting().applyTo(_client);
		
		try {
			// Up to three attempts; only the last failure reaches the catch, which shows it and
			// leaves the node disconnected.
			this.login(username, password, 3);
			_bConnected = true;
		} catch (IOException ex) {
			MessageDialog.showError(ex);
			_bConnected = false;
		}

		return _bConnected;
	}
	
	/**
	 * Retries until one login succeeds or retryCount attempts have failed, rethrowing the last
	 * exception; with 3, two failures followed by a success returns normally.
	 */
	private void login(String username, Password password, int retryCount) throws IOException {
		int count=0;
		while(count < retryCount) {
			try {
				count++;
				_client.login(username, password, LoginUtil.getDefaultLifetime());
				// The reconnect handler is installed only after a login has succeeded.
				_client.setRetryHandler(new ReconnectHandler(UiResources.get("APPLICATION_NAME"), LoginUtil.getDefaultLifetime()));
				return;
			} catch (IOException ex) {
				if (count >= retryCount)
					throw ex;
			}
		}
	}
	
	/**
	 * AsteriaClientException is ignored so that disconnect still clears the flag and children;
	 * other throwables propagate.
	 */
	private void logout() {
		try {
			_client.logout();
		} catch (AsteriaClientException ex) {
			// ignore
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * 하위 노드(연결 목록)를 생성한다.
	 */
	protected Vector buildChildNode(TreeNode node)
	{
		// Protected hook; the default builds the children from this server's connection list.
		return buildChildren(node);
	}

	/**
	 * 서버에 등록된 연결 목록으로 하위 노드를 생성한다.
	 * 
	 * @param node
	 * @return
	 */
	private Vector buildChildren(TreeNode node)
	{
		try {
			// The node must implement RDBConnectionManagedNode; an IOException is printed and null
			// returned, which openConnectionsLeaf turns into an empty list.
			ConnectionEntry[] entries = ((RDBConnectionManagedNode) node).getConnectionList();
			return buildChildren(entries);
		} catch(IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	private Vector buildChildren(ConnectionEntry[] entries) {
		if (entries == null || entries.length == 0)
			return null;

		Vector list = new Vector();
		//등록이 되어져 있다면 트리노드에 add
		for (ConnectionEntry entry : entries) {
			// One ConnectionNode per entry, identified only by the entry name, in the order the
			// server returned them.
			list.add(new ConnectionNode(this, entry.getName()));
		}
		
		return list;
	}

	public ServerInfo getServerInfo()
	{
		return _info;
	}

	public ServerTreeModel getServerModel()
	{
		return _model;
	}

	private void fireTreeNodesInserted()
	{
		// Listeners come from the model's own list, not DefaultTreeModel's; with none registered
		// no event is built.
		TreeModelListener[] el = _model.getEventListenerList().getListeners(TreeModelListener.class);
		if (el == null || el.length == 0)
		{
			return;
		}

		TreePath path = new TreePath(this);
		// Sent as a structure change carrying this node's path to the root, so the tree reloads
		// the whole subtree instead of handling individual inserts.
		TreeModelEvent e = new TreeModelEvent(path, _model.getPathToRoot(this));

		int m = el.length;
		for (int i = 0; i < m; i++)
		{
			el[i].treeStructureChanged(e);
		}
	}

	private void fireTreeNodesRemoved()
	{
		TreeModelListener[] el = _model.getEventListenerList().getListeners(TreeModelListener.class);
		if (el == null || el.length == 0)
		{
			return;
		}

		TreePath path = new TreePath(this);
		// Unlike the insert case the path ends at the parent, so the tree reloads from the parent
		// after the children are cleared.
		TreeModelEvent e = new TreeModelEvent(path, _model.getPathToRoot(_parent));

		int m = el.length;
		for (int i = 0; i < m; i++)
		{
			el[i].treeStructureChanged(e);
		}
	}

	/**
	 * Adding an already selected name or removing an unselected one changes nothing; selecting A
	 * twice leaves [A]. Storing the list back keeps a list newly made for an unknown connection.
	 */
	public void tableSelectChanged(String connectionName, String tableName, boolean selected) {
		ArrayList<String> selectedTableNameList = getSelectedTableNameListObject(connectionName);
		if (selected) {
			if (!selectedTableNameList.contains(tableName)) {
				selectedTableNameList.add(tableName);
			}
		} else {
			if (selectedTableNameList.contains(tableName)) {
				selectedTableNameList.remove(tableName);
			}
		}
		setTableNameList(connectionName, selectedTableNameList);
	}
	
	public String[] getSelectedTableNameList(String connectionName) {
		ArrayList<String> selectedTableNameList = getSelectedTableNameListObject(connectionName);
		// Returns the selection as a new array; an unknown connection yields an empty array.
		return selectedTableNameList.toArray(new String[selectedTableNameList.size()]);
	}
	
	public void clearSelectedTable(String connectionName) {
		ArrayList<String> selectedTableNameList = getSelectedTableNameListObject(connectionName);
		selectedTableNameList.clear();
		setTableNameList(connectionName, selectedTableNameList);
	}
	
	public String[] getRDBTableList(String connectionName, boolean useCache) throws IOException {
		// The cache is used only when asked for, after one fetch, and for the same connection name
		// (two nulls compare equal); the cached array itself is returned.
		if (useCache && _tableNameList != null && Objects.equals(connectionName, _tableNameListConnection))
			return _tableNameList;
		return getRDBTableList(connectionName, 3);
	}
	
	private String[] getRDBTableList(String connectionName, int retryCount) throws IOException {
		int count = 0;
		while(count < retryCount) {
			try {
				count++;
				// A successful fetch always refreshes the cache and its connection name, including
				// when useCache was true but missed.
				_tableNameList = _client.getRDBTableList(connectionName);
				_tableNameListConnection = connectionName;
				return _tableNameList;
			} catch(IOException ex) {
				if (count >= retryCount)
					throw ex;
			}
		}
		throw new IOException("Failed getRDBTableList : 3 times...");
	}
	
	public byte[] getSchemaSpecifications(String connectionName, String[] tableList, String title, String author, String date, String design, boolean isXML) throws Exception {
		// The documentInfo order is fixed: the isXML flag as "true" or "false", then title,
		// author, date and design.
		String[] documentInfo = new String[5];
		documentInfo[0] = String.valueOf(isXML);
		documentInfo[1] = title;
		documentInfo[2] = author;
		documentInfo[3] = date;
		documentInfo[4] = design;
		
		return _client.execute(null, connectionName, tableList, documentInfo);
	}
	
	public ConnectionEntry[] getConnectionList() throws IOException {
		return _client.getConnectionList(null);
	}
	
	public ColumnInfo[] getRDBFieldList(String connectionName, String tableName) throws IOException {
		return _client.getRDBFieldList(connectionName, tableName);
	}
	
	public void openConnectionNode(String connectionName) {
		// Scans the children by name and opens the first match only; while disconnected the child
		// count is 0, so nothing happens. Children must be ConnectionNode objects.
		for (int i=0; i<getChildCount(); i++) {
			ConnectionNode cn = (ConnectionNode) getChildAt(i);
			if (cn.getName().equals(connectionName)) {
				cn.open();
				break;
			}
		}
	}
	
	public void closeConnectionNode(String connectionName) {
		// Same scan as openConnectionNode, but closes the first match.
		for (int i=0; i<getChildCount(); i++) {
			ConnectionNode cn = (ConnectionNode) getChildAt(i);
			if (cn.getName().equals(connectionName)) {
				cn.close();
				break;
			}
		}
	}

	public void documentComponentActivated(DocumentComponentEvent event) {
		// The document component is cast to ConnectionPane to get its connection name, and the
		// child node with that name is opened.
		ConnectionPane pane = (ConnectionPane)event.getDocumentComponent();
		openConnectionNode(pane.getConnectionName());
	}

	public void documentComponentClosed(DocumentComponentEvent event) {
		// Closing a pane closes the child node with the pane's connection name.
		ConnectionPane pane = (ConnectionPane)event.getDocumentComponent();
		closeConnectionNode(pane.getConnectionName());
	}

	/**
	 * The remaining document events cause no change to this node.
	 */
	public void documentComponentClosing(DocumentComponentEvent event) {}

	public void documentComponentDeactivated(DocumentComponentEvent event) {}

	public void documentComponentMoved(DocumentComponentEvent event) {}

	public void documentComponentMoving(DocumentComponentEvent event) {}

	public void documentComponentOpened(DocumentComponentEvent event) {}
}
