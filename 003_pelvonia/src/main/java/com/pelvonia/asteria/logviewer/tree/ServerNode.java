package com.pelvonia.asteria.logviewer.tree;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.gui.util.ReconnectHandler;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.log.parser.LogItemProvider;
import com.pelvonia.asteria.log.parser.LogListProvider;
import com.pelvonia.asteria.log.LogClientRest;
import com.pelvonia.asteria.logviewer.LogApp;
import com.pelvonia.asteria.rest.RestCallHandler;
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
 * <code>ServerNode</code>, Asteria server
 * 
 */
public class ServerNode
        extends HomeNode
        implements NodeIconProvider {

    /** icon : online(connected) */
    private static final Icon ONLINE_ICON =
        IconConstants.getImageIcon("server_online.png");
    /** icon : offline(disconnected) */
    private static final Icon OFFLINE_ICON =
        IconConstants.getImageIcon("server_offline.png");
    /** count of past logs shown */
    private static int VIEW_PAST_COUNT = 5;
    /** parent tree-node */
    private TreeNode _parent;
    /** server(Asteria server) infomation */
    private ServerInfo _info;
    /** disconnected/false is default */
    private boolean _bConnected = false;
    /** tree model */
    private ServerTreeModel _model;
    /** child <code>LogHolderNode</code> and
     * <code>ApplicationLogNode</code> list */
    private Vector _list = new Vector();
    /** Asteria server client */
    private LogClientRest _client;
    /** <code>LogListProvider</code> object */
    private LogListProvider _provider;

    /**
     * Constructor.
     *
     * @param parent parent tree-node
     * @param info infomation of Asteria server
     */
    public ServerNode(TreeNode parent, ServerInfo info) {
        // Children are built once and are hidden from the tree until the node is connected.
        _parent = parent;
        _info = info;
        _list = buildChildNode(this);
    }

    /**
     * getName
     * <p>
     * </p>
     *
     * @return display name
     */
    public String getName() {
        // For example, address "srv", domain "/" and user "admin" give "srv - /admin". Domain
        // "sales" and user "bob" give "srv - /sales/bob".
        StringBuffer buf = new StringBuffer();
        buf.append(_info.getAddress()).append(" - ");
        String domain = _info.getDomain();
        String user = _info.getUserName();
        // A domain of "/" is left out. Any other domain gets a leading "/" if it lacks one.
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
     * toString
     * <p>
     *
     * </p>
     *
     * @return display name
     */
    public String toString() {
        return getName();
    }

    /**
     * getFullName
     * <p>
     *
     * </p>
     *
     * @return display name
     */
    public String getFullName() {
        return getName() + "/";
    }

    /**
     * children
     * <p>
     * return child node list(connect() method is needed)
     *
     * </p>
     *
     * @return child node list
     */
    public Enumeration children() {
        // While disconnected the tree sees no children: this returns null, getChildCount returns 0
        // and getIndex returns -1.
        if (isConnected()) {
            return _list.elements();
        }
        return null;
    }

    /**
     * getAllowsChildren
     * <p>
     * return true(always server-node have child node)
     *
     * </p>
     *
     * @return true
     */
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * getChildAt
     * <p>
     * return child node at the given index
     *
     * </p>
     *
     * @param childIndex
     *            node index
     * @return child node
     */
    public TreeNode getChildAt(int childIndex) {
        if (isConnected()) {
            return (TreeNode) _list.get(childIndex);
        }
        return null;
    }

    /**
     * getChildCount
     * <p>
     *
     * </p>
     *
     * @return child count
     */
    public int getChildCount() {
        if (isConnected()) {
            return _list.size();
        }
        return 0;
    }

    /**
     * getIndex
     * <p>
     *
     * </p>
     *
     * @param node
     *            target tree-node
     * @return node-index
     */
    public int getIndex(TreeNode node) {
        if (isConnected()) {
            return _list.indexOf(node);
        }
        return -1;
    }

    /**
     * getParent
     * <p>
     *
     * </p>
     *
     * @return parent node
     */
    public TreeNode getParent() {
        return _parent;
    }

    /**
     * isLeaf
     * <p>
     * always false(not leaf)
     *
     * </p>
     *
     * @return false
     */
    public boolean isLeaf() {
        return false;
    }

    /**
     * getClosedIcon
     * <p>
     * if connected, display ONLINE_ICON
     *
     * </p>
     *
     * @return if online, then ONLINE_ICON
     *         if offline, then OFFLINE_ICON
     */
    public Icon getClosedIcon() {
        if (isConnected()) {
            return ONLINE_ICON;
        }
        return OFFLINE_ICON;
    }

    /**
     * getLeafIcon
     * <p>
     * if connected, display ONLINE_ICON
     *
     * </p>
     *
     * @return if online, then ONLINE_ICON
     *         if offline, then OFFLINE_ICON
     */
    public Icon getLeafIcon() {
        if (isConnected()) {
            return ONLINE_ICON;
        }
        return OFFLINE_ICON;
    }

    /**
     * getOpenIcon
     * <p>
     * if connected, display ONLINE_ICON
     *
     * </p>
     *
     * @return if online, then ONLINE_ICON
     *         if offline, then OFFLINE_ICON
     */
    public Icon getOpenIcon() {
        if (isConnected()) {
            return ONLINE_ICON;
        }
        return OFFLINE_ICON;
    }

    /**
     * isConnected
     * <p>
     * Connected
     *
     * </p>
     *
     * @return connect(true) or disconnect(false)
     */
    public boolean isConnected() {
        return _bConnected;
    }

    /**
     * disconnect
     * <p>
     * disconnect to server
     *
     * </p>
     *
     * @return true--connect false--disconnect
     */
    public boolean disconnect() {
        // This returns false both when already disconnected and after a disconnect.
        if (!isConnected()) {
            return false;
        }
        logout();
        // The flag is cleared before the removal event fires. The event reads _list directly, so
        // it still lists every child.
        _bConnected = false;
        fireTreeNodesRemoved();
        return _bConnected;
    }

    /**
     * connect
     * <p>
     * Connect to the server
     *
     * </p>
     *
     * @param app
     *            application object
     * @return true is Connect successful
     */
    public boolean connect(LogApp app) {
        // When already connected, this returns true without showing the dialog.
        if (isConnected()) {
            return true;
        }
        String addr = _info.getAddress();
        boolean isConnectWithSsl = _info.isConnectWithSsl();
        String username = _info.getUserName();
        String domain = _info.getDomain();
        Password password = _info.getPassword();
        // The dialog is shared and cached, so every field is reset from the stored info before it
        // is shown.
        LoginDialog loginDlg = LoginDialog.getCachedInstance();
        loginDlg.setFixedMode(true);
        loginDlg.setAddress(addr, isConnectWithSsl);
        loginDlg.setUserName(username);
        loginDlg.setPassword(password);
        loginDlg.setDomain(domain);
        ServerInfo info;
        // The loop repeats until a login succeeds or the user cancels. Each failure shows an error
        // from login and then the dialog again.
        for (;;) {
            UIUtil.showWindowFitOntoScreen(loginDlg);
            if (!loginDlg.isOK()) {
                return false;
            }
            info = loginDlg.getServerInfo();
            login(info, loginDlg.getPassword());
            if (isConnected()) {
                break;
            }
        }
        // Stored info is replaced with the dialog's values only after a successful login. Children
        // are announced only after that.
        this._info = info;
        fireTreeNodesInserted();
        return true;
    }

    /**
     * login
     * <p>
     * user login
     *
     * </p>
     *
     * @param info
     *            Asteria server infomation(userName, password, etc...)
     * @param password
     *            login password
     * @return true is connect successful
     */
    public boolean login(ServerInfo info, Password password) {
        String url =
            LoginUtil.getRESTBaseURLfromAddress(info.getAddress(),
                                        info.isConnectWithSsl());
        String username =
            LoginUtil.getCanonicalUserName(info.getDomain(), info.getUserName());
        // A new client is created for every attempt, and the proxy settings are applied before the
        // login call.
        _client = new LogClientRest(new RestCallHandler(url));
        ProxySetting.getDefaultProxySetting().applyTo(_client);
        try {
            _client.login(username, password, LoginUtil.getDefaultLifetime());
            // The retry handler is installed only after the login succeeds.
            _client.setRetryHandler(new ReconnectHandler(
                    LogApp.APPLICATION_NAME, LoginUtil.getDefaultLifetime()));
            _bConnected = true;
        } catch (IOException ex) {
            // Only an IOException is caught here; it leaves the node disconnected. Other
            // exceptions propagate to the caller.
            MessageDialog.showError(ex);
            _bConnected = false;
        }
        return _bConnected;
    }

    /**
     * logout
     * <p>
     * logout
     *
     * </p>
     *
     */
    private void logout() {
        try {
            // A logout failure is ignored so that disconnect always completes. Logout is reached
            // only while connected, so _client has been set.
            _client.logout();
        } catch (AsteriaClientException e) {
            // ignore
        }
    }

    /**
     * getServerInfo
     * <p>
     * return server infomation
     *
     * </p>
     *
     * @return server-info
     */
    public ServerInfo getServerInfo() {
        return _info;
    }

    /**
     * getServerModel
     * <p>
     * return server-model
     *
     * </p>
     *
     * @return ServerTreeModel
     */
    public ServerTreeModel getServerModel() {
        return (ServerTreeModel) _parent;
    }

    /**
     * fireTreeNodesInserted
     * <p>
     * node is inserted, the model-event listener is raised
     * </p>
     */
    private void fireTreeNodesInserted() {
        ServerTreeModel model = (ServerTreeModel) _parent;
        TreeModelListener[] listeners =
            model.getEventListenerList().getListeners(
                TreeModelListener.class);
        // With no listeners, no event is built.
        if (listeners == null || listeners.length == 0) {
            return;
        }
        // The path is the model root followed by this node. The event reports every child at once.
        TreePath parent = new TreePath(getParent());
        TreePath path = parent.pathByAddingChild(this);

        TreeModelEvent event =
            new TreeModelEvent(this, path, getAddChildindics(), getChildren());
        final int count = listeners.length;
        for (int i = 0; i < count; i++) {
            TreeModelListener listener = listeners[i];
            listener.treeNodesInserted(event);
        }
    }

    /**
     * fireTreeNodesRemoved
     * <p>
     * node is removed, the model-event listener is raised
     * 
     * </p>
     * 
     */
    private void fireTreeNodesRemoved() {
        ServerTreeModel model = (ServerTreeModel) _parent;
        TreeModelListener[] listeners =
            model.getEventListenerList().getListeners(
                TreeModelListener.class);
        if (listeners == null || listeners.length == 0) {
            return;
        }
        TreePath parent = new TreePath(getParent());
        TreePath path = parent.pathByAddingChild(this);

        // The same indices as the insert event are used, because the whole child list is hidden at
        // once.
        TreeModelEvent event = new TreeModelEvent(this, path,
                getAddChildindics(), getChildren());
        final int count = listeners.length;
        for (int i = 0; i < count; i++) {
            TreeModelListener listener = listeners[i];
            listener.treeNodesRemoved(event);
        }
    }

    /**
     * getChildren
     * <p>
     * return _list object(LogHolderNode and ApplicationLogNode)
     * 
     * </p>
     * 
     * @return _list copy----LogHolderNode and ApplicationLogNode
     */
    private Object[] getChildren() {
        Object[] childrens = new Object[_list.size()];
        final int count = _list.size();
        for (int i = 0; i < count; i++) {
            childrens[i] = _list.get(i);
        }
        return childrens;
    }

    /**
     * getAddChildindics
     * <p>
     * children[indics[0]]∪children[indics[1]]∪...children[indics[indics.
     * length-1]] = get(all children)
     * 
     * </p>
     * 
     * @return indices set
     */
    private int[] getAddChildindics() {
        // For example, 6 children give {0, 1, 2, 3, 4, 5}.
        int[] indices = new int[_list.size()];
        final int count = _list.size();
        for (int i = 0; i < count; i++) {
            indices[i] = i;
        }
        return indices;
    }

    /**
     * equals
     * <p>
     * if serverinfo is same, true
     * 
     * </p>
     * 
     * @param node
     *            tree node to compare
     * @return true if the server information matches
     */
    public boolean equals(TreeNode node) {
        if (node instanceof ServerNode) {
            // Equality depends only on ServerInfo.equals. This overloads equals(TreeNode) and does
            // not override Object.equals.
            return getServerInfo().equals(((ServerNode) node).getServerInfo());
        }
        return false;
    }

    /**
     * getLogClient
     * <p>
     * </p>
     * 
     * @return Asteria Client object
     */
    public LogClientRest getLogClient() {
        return _client;
    }

    /**
     * getLogListProvider
     * <p>
     * 
     * </p>
     * 
     * @return LogListProvider
     */
    public LogListProvider getLogListProvider() throws IOException {
        // The last provider is kept in _provider. A login must have run first, so that _client is
        // set.
        return _provider = _client.getLogListProvider();
    }

    /**
     * getLogItemProvider
     * <p>
     * </p>
     * 
     * @param fileName
     *            log file name
     * @return <code>LogItemProvider</code>
     */
    public LogItemProvider getLogItemProvider(String fileName)
            throws IOException {
        // Names may carry the "application/" prefix added by ApplicationLogNode.
        return _client.getLogItemProvider(fileName);
    }
}
