/*
 * Represents one remote flow server as the root of the designer's file tree: it logs in through a
 * dialog or an existing client, then serves files, projects and function libraries stored on that
 * server. After connect succeeds, doConnect fills two maps (project file path to ProjectId,
 * library file path to library name) from the server list plus the libraries and projects already
 * open. The inner project and library managers, the list providers and the file-event handlers all
 * read and update those two maps. Context settings and triggers are fetched lazily and cached
 * until disconnect or the first refresh. Every server call goes through the single
 * FlowDeployClient held while connected.
 */
package com.pelvonia.asteria.flowbuilder2.server;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.communication.client.AsteriaClient;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.connection.client.ConnectionClient;
import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil;
import com.pelvonia.asteria.flowbuilder2.binder.BinderManager;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.compile.CompileResultHandler;
import com.pelvonia.asteria.flowbuilder2.compile.FunctionLibCompileHandler;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.FileTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.ServerFileTransferable;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerEvent;
import com.pelvonia.asteria.flowbuilder2.event.BinderManagerListener;
import com.pelvonia.asteria.flowbuilder2.event.FileManagerEvent;
import com.pelvonia.asteria.flowbuilder2.execute.FlowExecuter;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectLoadHelper;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibParser;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSetting;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSettingClient;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.client.FlowExecuteClient;
import com.pelvonia.asteria.flowengine2.client.FunctionLibClient;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibInfo;
import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.provider.SourceInfo;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginAddress;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.resource.Resource;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.tm.trigger.TriggerComparator;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.ipex.stream.OutputStreamByStream;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.Icon;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.oro.text.regex.MalformedPatternException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServerHomeNode extends HomeNode implements NodeIconProvider {
	/**
	 * Tree icon shown while connected.
	 */
	private static final Icon ONLINE_ICON = IconConstants.getImageIcon("server_online.png");
	private static final Icon OFFLINE_ICON = IconConstants.getImageIcon("server_offline.png");
	/**
	 * Sentinel cached in _contextSetting when fetching the server context fails or returns null,
	 * so later calls return null without asking the server again.
	 */
	private static final Object DUMMY_CONTEXT_SETTING = new Object();
	
	/**
	 * Non-null only while connected; disconnect logs it out and clears it together with every
	 * cache below.
	 */
	private FlowDeployClient _client = null;
	private String _host = null;
	private String _workgroup = null;
	private String _username = null;
	private Password _password = null;
	/**
	 * Holds either a ContextSetting, the DUMMY_CONTEXT_SETTING sentinel, or null when not yet
	 * fetched.
	 */
	private Object _contextSetting = null;
	/**
	 * Sorted trigger cache loaded on first use; null means it must be reloaded.
	 */
	private Trigger[] _triggers = null;
	private boolean _bVersionControl = false;
	/**
	 * Built from the server's version-control option and matched against bare file names only;
	 * null means no file needs a lock.
	 */
	private PatternFilenameFilter _needsLockFilter = null;
	/**
	 * Maps a project file path to its ProjectId. Every put uses the id's own file name as key, so
	 * the key and id.getFileName() stay equal, which getProjectFilePath relies on.
	 */
	private Map _projectMap = null;
	/**
	 * Maps a function library file path to its library name.
	 */
	private Map _funclibMap = null;
	
	public ServerHomeNode(String host, String username, String workgroup) {
		_username = username;
		_host = host;
		_workgroup = workgroup;
	}

	public String getHost() {
		return _host;
	}

	public String getUserName() {
		return _username;
	}

	public String getWorkgroup() {
		return _workgroup;
	}
	
	public void setPassword(Password password) {
		_password = password;
	}
	
	public Password getPassword() {
		return _password;
	}

	/**
	 * Joins the workgroup and user name directly with no separator, for example workgroup "wg" and
	 * user "bob" give "wgbob".
	 */
	public String getCanonicalUserName() {
		if (_workgroup == null) {
			return _username;
		} else {
			return _workgroup + _username;
		}
	}

	
	/**
	 * The file manager wraps MyFileClient, whose downloads are HttpInputStreams; doLoadDocument
	 * depends on that stream type.
	 */
	protected FileManager createFileManager() {
		if (_client == null) {
			throw new IllegalStateException();
		}
		return new ServerFileManager(new MyFileClient(_client));
	}

	protected ProjectManager createProjectManager() {
		return isConnected() ? new MyProjectManager() : null;
	}
	
	protected FunctionLibManager createFunctionLibManager() {
		return isConnected() ? new MyFunctionLibManager() : null;
	}

	public FlowExecuter getFlowExecuter() {
		return isConnected() ? new ServerFlowExecuter(new FlowExecuteClient(_client)) : null;
	}
	
	public ConnectionProvider createConnectionProvider() {
		return isConnected() ? new ServerConnectionProvider(new ConnectionClient(_client)) : null;
	}

	/**
	 * Shows the login dialog, prefilled from this node, until a login succeeds or the user
	 * cancels. Cancelling returns false; a login IOException shows the error and loops back to the
	 * dialog.
	 */
	public boolean connect() throws IOException {
		if (isConnected()) {
			return true;
		}

		String addr = getHost();
		String username = getUserName();
		// Splits the stored name at its last slash into a domain and a user: "sales/alice" gives
		// domain "sales" and user "alice", "/alice" gives domain "/", and a name with no slash
		// gives a null domain.
		int idx = getUserName().lastIndexOf('/');
		String domain = (idx == -1) ? null : (idx == 0) ? "/" : username.substring(0, idx);   //NON-NLS
		username = username.substring(idx + 1);
		String workgroup = getWorkgroup();
		Password password = getPassword();

		LoginDialog dlg = LoginDialog.getCachedInstance();
		dlg.setFixedMode(true);
		dlg.setAddress(addr);
		dlg.setUserName(username);
		dlg.setPassword(password);
		dlg.setDomain(domain);

		dlg.setLocationRelativeTo(Application.getInstance().getMainFrame());
		FlowDeployClient client = null;
		while (true) {
			dlg.setVisible(true);
			if (!dlg.isOK()) {
				return false;
			}
	
			password = dlg.getPassword();
			// A new client is built on each attempt from the address currently entered in the
			// dialog, with the application proxy applied before login.
			client = new FlowDeployClient(
					((LoginAddress)dlg.getServerInfo()).getSOAPURLString());
			Application.getInstance().getProxySetting().applyTo(client);
			try {
				client.login(LoginUtil.getCanonicalUserName(workgroup, domain, username), password, LoginUtil.getDefaultLifetime());
			} catch (IOException e) {
				MessageDialog.showError(e);
				continue;
			}
			dlg.updateComboItems();
			// The retry handler is installed only after a successful login, so it only governs
			// calls made on an established session.
			client.setRetryHandler(new ReconnectHandlerEx(AppConstants.APPLICATION_NAME, LoginUtil.getDefaultLifetime()));
			
			// The password is kept on this node only when the user asked to save it; otherwise any
			// earlier stored one is dropped.
			if (dlg.isSavePassword()) {
				_password = password;
			} else {
				_password = null;
			}
			return connect(client);
		}
	}
	
	public boolean isVersionControl() {
		return _bVersionControl;
	}
	
	/**
	 * Only the last path segment is tested, so "docs/a.xls" is checked as "a.xls"; without a
	 * filter nothing needs a lock.
	 */
	public boolean isNeedsLock(String filepath) {
		if (_needsLockFilter == null) {
			return false;
		}
		String name = filepath;
		int idx = filepath.lastIndexOf('/');
		if (idx != -1) {
			name = filepath.substring(idx + 1);
		}
		return _needsLockFilter.accept(name);
	}

	/**
	 * Adopts an already created client, first dropping any current session. Returns false when the
	 * client is null or not logged in, and also when the "/asu" user has no project node.
	 */
	public boolean connect(FlowDeployClient client) throws IOException {
		if (isConnected()) {
			disconnect();
		}
		_client = client;
		if (_client != null && _client.isLogined()) {
			// A null option map means the server has no version control; a non-empty needs-lock
			// pattern then builds the filter, and a malformed pattern only leaves the filter
			// unset.
			Map map = new FileClient(_client).getVersionControlOption();
			_bVersionControl = map != null;
			if (map != null) {
				String needsLock = (String)map.get("asteria.vc.needsLockFiles");   //NON-NLS
				if (needsLock != null && needsLock.length() > 0) {
					try {
						_needsLockFilter = new PatternFilenameFilter(needsLock);
					} catch (MalformedPatternException e) {
						e.printStackTrace();
					}
				}
			}
			
			User user = _client.getLoginUser();
			String strReadOnly = (String)user.getAttribute("asteria.flowengine.designerReadOnly");   //NON-NLS
			// Boolean.valueOf accepts "true" in any letter case; a missing or different attribute
			// leaves the tree writable.
			setReadOnly(strReadOnly != null && Boolean.valueOf(strReadOnly).booleanValue());
			boolean res = super.connect();
			// For the "/asu" user the connection is kept only if hasProjetNode reports true;
			// otherwise the session is closed again and an error is shown.
			if (user.getCanonicalName().equals("/asu")) {   //NON-NLS
				if (hasProjetNode()) {
					return res;
				}
				disconnect();
				MessageDialog.showError(Resource.getString("LoginDialog.ASU_USER.MSG"));   //NON-NLS
			} else {
				return res;
			}
		}
		return false;
	}
	
	/**
	 * Does nothing when not connected. A failed logout is ignored so local state is still cleared,
	 * work files of this server are closed, and read-only mode is reset before the superclass
	 * disconnects.
	 */
	public void disconnect() {
		if (isConnected()) {
			try {
				_client.logout();
			} catch (AsteriaClientException e) {
			}
			_client = null;
			_projectMap = null;
			_funclibMap = null;
			_contextSetting = null;
			_triggers = null;
			_needsLockFilter = null;
			DesignerApp app = (DesignerApp)Application.getInstance();
			app.getWorkFileMap().closeServer(this);
			setReadOnly(false);
			super.disconnect();
		}
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(_host).append(" - ").append(_username);   //NON-NLS
		if (_workgroup != null && _workgroup.length() > 0) {
			buf.append('(').append(_workgroup).append(')');   //NON-NLS
		}
		return buf.toString();
	}
	
	/**
	 * Two nodes are equal when host, user name and workgroup match, with two null workgroups
	 * counting as equal; hashCode sums the same three fields so equal nodes hash alike.
	 */
	public boolean equals(Object o) {
		if (o instanceof ServerHomeNode) {
			ServerHomeNode shn = (ServerHomeNode)o;
			return shn._host.equals(_host) && shn._username.equals(_username) && (
				(shn._workgroup == null && _workgroup == null) || 
				(shn._workgroup != null && shn._workgroup.equals(_workgroup))
			);
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		int ret = _host.hashCode() + _username.hashCode();
		if (_workgroup != null) {
			ret += _workgroup.hashCode();
		}
		return ret;
	}

	public FlowDeployClient getClient() {
		return _client;
	}
	
	public Document doLoadDocument(String filepath, BinderManager mgr) throws IOException, ParseException {
		return doLoadDocument(getFileManager(), filepath, mgr);
	}

	/**
	 * Loads an XML file and stamps it with the server's Last-Modified time. Returns null when the
	 * file manager yields no stream, turns XML processor errors into ParseException, and always
	 * closes the stream, which also releases the HTTP connection.
	 */
	protected Document doLoadDocument(FileManager fmgr, String filepath, BinderManager mgr) throws IOException, ParseException {
		InputStream is = fmgr.load(filepath);
		if (is == null) {
			return null;
		}
		try {
			// The cast requires the stream to come from MyFileClient, which wraps every download
			// in HttpInputStream.
			Date d = ((HttpInputStream)is).lastModified();
			Document doc = DOMUtil.newInstance().parse(is);
			if (mgr instanceof ProjectManager) {
				doc.getDocumentElement().setAttributeNS(
					"http://www.pelvonia.com/asteria/flowbuilder",   //NON-NLS
					"fb:modified",   //NON-NLS
					new Value(d).toString());
			} else if (mgr instanceof FunctionLibManager) {
				Element root = doc.getDocumentElement();
				root.setAttributeNS(
					"http://www.pelvonia.com/asteria/flowbuilder",   //NON-NLS
					"fb:modified",   //NON-NLS
					new Value(d).toString());
					
				Node child = root.getFirstChild();
				Element updateDate = null;
				while (child != null) {
					if (child.getNodeType() == Node.ELEMENT_NODE && DOMUtil.isQName(child, "http://www.pelvonia.com/asteria/flowbuilder", "Property")) {   //NON-NLS
						Element el = (Element)child;
						if ("UpdateDate".equals(el.getAttribute("name"))) {   //NON-NLS
							updateDate = el;
							break;
						}
					}
					child = child.getNextSibling();
				}
				if (updateDate == null) {
					updateDate = doc.createElementNS(
						"http://www.pelvonia.com/asteria/flowbuilder",   //NON-NLS
						"fb:UpdateDate");   //NON-NLS
					updateDate.appendChild(doc.createTextNode(new Value(d).toString()));
					root.appendChild(updateDate);
				}
				return doc;
			}
			return doc;
		} catch (ProcessorException e) {
			throw new ParseException(e);
		} finally {
			is.close();
		}
	}
	
	/**
	 * The two maps are filled before the superclass connects; createBinderNode reads them and
	 * falls back to a null name when a path is missing.
	 */
	protected void doConnect() throws IOException {
		initProjectMap();
		initFunctionLibMap();
		super.doConnect();
	}

	/**
	 * Rebuilds the project map from the server's project list, then adds open projects the server
	 * does not list yet, keyed by their file path with the login user as owner. A failed server
	 * call only leaves the server part empty.
	 */
	private void initProjectMap() {
		_projectMap = new HashMap();
		FlowAdminClient ac = new FlowAdminClient(_client);
		try {
			ProjectId[] idList = ac.getProjectList();
			for (int i = 0; i < idList.length; i++) {
				ProjectId id = idList[i];
				_projectMap.put(id.getFileName(), id);
			}
		} catch (AsteriaClientException e) {
			e.printStackTrace();
		}
		
		Iterator it = getProjectManager().getActiveProjects();
		while (it.hasNext()) {
			Project project = (Project)it.next();
			String filepath = project.getFilePath();
			if (_projectMap.get(filepath) == null) {
				ProjectId id = new ProjectId(_username, project.getName());
				id.setFileName(filepath);
				_projectMap.put(filepath, id);
			}
		}
	}
	
	/**
	 * Same pattern as initProjectMap for libraries: server list first, then any open library whose
	 * path is not yet present.
	 */
	private void initFunctionLibMap() {
		_funclibMap = new HashMap();
		FunctionLibClient fc = new FunctionLibClient(_client);
		try {
			FunctionLibInfo[] files = fc.getFunctionLibList(false);
			for (int i = 0; i < files.length; i++) {
				_funclibMap.put(files[i].getFilePath(), files[i].getName());
			}
		} catch (AsteriaClientException e) {
			e.printStackTrace();
		}
		
		Iterator it = getFunctionLibManager().getActiveFunctionLibs();
		while (it.hasNext()) {
			FunctionLib lib = (FunctionLib)it.next();
			String filepath = lib.getFilePath();
			if (_funclibMap.get(filepath) == null) {
				_funclibMap.put(filepath, lib.getName());
			}
		}
	}
	
	/**
	 * Type 1 builds a project node and type 2 a library node, naming each from the maps when the
	 * path is known; any other type throws IllegalStateException.
	 */
	protected BinderNode createBinderNode(FileInfo info, int fileType) {
		switch (fileType) {
		case 1:
			String projectName = null;
			if (_projectMap != null) {
				ProjectId id = (ProjectId)_projectMap.get(info.getRelativePath());
				if (id != null) {
					projectName = id.getName();
				}
			}
			return new ProjectNode(projectName, info);
		case 2:
			String funclibName = null;
			if (_funclibMap != null) {
				funclibName = (String)_funclibMap.get(info.getRelativePath());
			}
			return new FunctionLibNode(funclibName, info);
		default:
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Only the first refresh rebuilds the maps before the tree reload and then drops the context
	 * and trigger caches so they are fetched again on demand.
	 */
	protected void doRefresh(FlowTreeNode target, String dir, boolean bFirst) throws IOException {
		if (bFirst) {
			initProjectMap();
			initFunctionLibMap();
		}
		super.doRefresh(target, dir, bFirst);
		if (bFirst) {
			_contextSetting = null;
			_triggers = null;
		}
	}
	
	private Document serializeProject(Project project) {
		ProjectSerializer ser = new ProjectSerializer();
		Document doc = ser.serialize(project);
		return doc;
	}
	
	/**
	 * Serializes the project to indented XML bytes and sends them with regist2, where bSave asks
	 * the server to store as well as compile. The reply bytes are decoded as UTF-8 and passed to
	 * the given result handler.
	 */
	private void doCompileProject(Project project, boolean bSave, CompileResultHandler handler) throws IOException {
		Document doc = serializeProject(project);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStreamByStream os = new OutputStreamByStream(bos);
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(doc);
		} finally {
			os.close();
		}
		byte[] data = bos.toByteArray();
		byte[] ret = _client.regist2(data, project.getFilePath(), bSave);
		processCompileResult(handler, new String(ret, "utf-8"));   //NON-NLS
	}
	
	/**
	 * When bSave is true the XML is uploaded to the library's path before compiling, so the server
	 * copy matches what is compiled. The result always goes to a new FunctionLibCompileHandler for
	 * this library.
	 */
	private void doCompileFunctionLib(FunctionLib lib, boolean bSave) throws IOException {
		FunctionLibSerializer ser = new FunctionLibSerializer();
		Document doc = ser.serialize(lib);
		doc.getDocumentElement();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStreamByStream os = new OutputStreamByStream(bos);
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(doc);
		} finally {
			os.close();
		}
		byte[] data = bos.toByteArray();
		if (bSave) {
			new FileClient(_client).upload(
				lib.getFilePath(), new ByteArrayInputStream(data), data.length);
		}
		FunctionLibClient client = new FunctionLibClient(_client);
		String ret = client.compile(lib.getFilePath(), data, "utf-8");   //NON-NLS
		processCompileResult(new FunctionLibCompileHandler(lib), ret);
	}

	public Icon getLeafIcon() {
		return getClosedIcon();
	}
	
	public Icon getOpenIcon() {
		return getClosedIcon();
	}
	
	public Icon getClosedIcon() {
		return isConnected() ? ONLINE_ICON : OFFLINE_ICON;
	}
	
	/**
	 * Supplies project and flow names for selection lists, drawing on open projects first and the
	 * server second.
	 */
	private class ProjectListProviderImpl implements ProjectListProvider {
		private String[] _projectNames = null;
		private String _cachedProjectName = null;
		private String[] _cachedFlowNames = null;

		/**
		 * Names are collected into a TreeSet, which sorts them and removes duplicates. A non-null
		 * current name goes first and is skipped in the sorted pass; the array has one slot per
		 * distinct name, so current must be one of them. With null the array is just the sorted
		 * names.
		 */
		public ProjectListProviderImpl(String current) {
			TreeSet list = new TreeSet();
			Iterator it = _projectMap.values().iterator();
			while (it.hasNext()) {
				ProjectId id = (ProjectId)it.next();
				list.add(id.getName());
			}

			_projectNames = new String[list.size()];
			int idx = 0;
			if (current != null) {
				_projectNames[idx++] = current;
			}
			it = list.iterator();
			while (it.hasNext()) {
				String name = (String)it.next();
				if (name.equals(current)) {
					continue;
				}
				_projectNames[idx++] = name;
			}
		}

		public String[] getProjectNames() {
			return _projectNames;
		}

		/**
		 * Caches only the last project asked for. An open project answers from its flows;
		 * otherwise the server is asked, and a failed or null reply becomes an empty array that is
		 * cached as well.
		 */
		public String[] getFlowNames(String project) {
			if (project.equals(_cachedProjectName)) {
				return _cachedFlowNames;
			}

			Project p = getProjectManager().getActiveProject(project);
			String[] ret = null;

			if (p != null) {
				ret = new String[p.getFlowCount()];
				for (int i = 0; i < ret.length; i++) {
					ret[i] = p.getFlow(i).getName();
				}
			} else {
				try {
					ret = _client.getFlowNameList(project);
				} catch (AsteriaClientException e) {
				}
				if (ret == null) {
					ret = new String[0];
				}
			}

			_cachedProjectName = project;
			_cachedFlowNames = ret;
			return ret;
		}

		public String getProjectFileName(String project) {
			return getFilePathByProjectName(project);
		}

		/**
		 * Open projects answer from their own context; otherwise the server is asked, and a
		 * failure returns null.
		 */
		public VariableList getFlowArguments(String project, String flow) {
			Project p = getProjectManager().getActiveProject(project);
			if (p != null) {
				return p.getContext().getFlowArguments(project, flow);
			} else {
				try {
					return new FlowAdminClient(_client).getFlowArguments(null, project, flow);
				} catch (AsteriaClientException e) {
					return null;
				}
			}
		}
	}

	/**
	 * Lists one directory level of function libraries, merging open libraries with those known
	 * from the server map.
	 */
	private class FunctionLibListProviderImpl implements FunctionLibListProvider {
		/**
		 * A null dir or "." means the root; any other dir gets a trailing slash for prefix
		 * matching. With libraries "a.xmp" and "util/b.xmp" the root lists file "a.xmp" and
		 * directory "util", and dir "util" lists file "util/b.xmp".
		 */
		public SourceInfo[] getFunctionLibList(String dir) {
			if (dir != null) {
				if (dir.equals(".")) {   //NON-NLS
					dir = null;
				} else {
					dir += "/";   //NON-NLS
				}
			}

			TreeSet list = new TreeSet();
			Iterator it = getFunctionLibManager().getActiveFunctionLibs();
			while (it.hasNext()) {
				FunctionLib lib = (FunctionLib)it.next();
				String filepath = lib.getFilePath();
				String name = lib.getName();
				if (dir == null) {
					int idx = filepath.indexOf('/');
					if (idx == -1) {
						list.add(new SourceInfo(2, filepath, name));
					} else {
						// A deeper path adds only its first directory; the TreeSet drops entries
						// its ordering counts as equal, so several libraries in one folder give
						// one directory entry.
						list.add(new SourceInfo(0, filepath.substring(0, idx)));
					}
				} else {
					if (filepath.startsWith(dir)) {
						int idx = filepath.indexOf('/', dir.length());
						if (idx == -1) {
							list.add(new SourceInfo(2, filepath, name));
						} else {
							list.add(new SourceInfo(0, filepath.substring(0, idx)));
						}
					}
				}
			}

			if (_funclibMap != null) {
				it = _funclibMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					String filepath = (String)entry.getKey();
					String name = (String)entry.getValue();
					// Libraries already open were listed from the manager above, so they are
					// skipped here by name.
					if (getFunctionLibManager().getActiveFunctionLib(name) != null) {
						continue;
					}
					if (dir == null) {
						int idx = filepath.indexOf('/');
						if (idx == -1) {
							list.add(new SourceInfo(2, filepath, name));
						} else {
							list.add(new SourceInfo(0, filepath.substring(0, idx)));
						}
					} else {
						if (filepath.startsWith(dir)) {
							int idx = filepath.indexOf('/', dir.length());
							if (idx == -1) {
								list.add(new SourceInfo(2, filepath, name));
							} else {
								list.add(new SourceInfo(0, filepath.substring(0, idx)));
							}
						}
					}
				}
			}
			SourceInfo[] ret = new SourceInfo[list.size()];
			list.toArray(ret);
			return ret;
		}

		/**
		 * Asks the server for the library's function names; a client error yields an empty array
		 * instead of propagating.
		 */
		public String[] getFunctionList(SourceInfo source) {
			try {
				FunctionLibInfo info = (new FunctionLibClient(_client)).
							getFunctionLibInfo(source.getFilePath());
				String[] ret = new String[info.getFunctionCount()];
				for (int i = 0; i < info.getFunctionCount(); i++) {
					ret[i] = info.getFunctionName(i);
				}
				return ret;
			} catch (AsteriaClientException e) {
			}
			return new String[0];
		}
	}

	public FileTransferable getTransferable(FileInfo[] files) {
		return new ServerFileTransferable(this, files);
	}
	
	/**
	 * Returns null when not connected rather than throwing.
	 */
	public List<ExternalVariablesStatus> checkExvarStatus(String filepath) throws IOException {
		FlowDeployClient client = getClient();
		if (client == null) {
			return null;
		}
		return client.checkExvarStatus(filepath);
	}
	
	/**
	 * Downloads a file into the application work directory, replacing any earlier copy with the
	 * same name. The copy is made read-only when the server reports READONLY and is registered in
	 * the work file map against this server and path.
	 */
	public File getLocalFile(FileInfo info) throws IOException {
		DesignerApp app = (DesignerApp)Application.getInstance();
		File workFile = new File(app.getWorkDir(), info.getName());
		if (workFile.exists()) {
			workFile.delete();
		}
		FileClient client = new FileClient(getClient());
		InputStream is = client.download(info.getRelativePath());
		try {
			FileOutputStream os = new FileOutputStream(workFile);
			try {
				// Copies in 4096-byte chunks until read returns -1; both streams are closed even
				// when copying fails.
				byte[] buf = new byte[4096];
				int len = is.read(buf);
				while (len != -1) {
					os.write(buf, 0, len);
					len = is.read(buf);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
		if (info.getVersionStatus() == VersionStatus.READONLY) {
			workFile.setWritable(false);
		}
		app.getWorkFileMap().add(workFile, this, info.getRelativePath());
		return workFile;
	}


	/**
	 * Linear scan by project name; returns the first match, or null when the map is not built.
	 */
	private String getFilePathByProjectName(String name) {
		if (_projectMap == null) {
			return null;
		}
		Iterator it = _projectMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String filename = (String)entry.getKey();
			ProjectId id = (ProjectId)entry.getValue();
			if (id.getName().equals(name)) {
				return filename;
			}
		}
		return null;
	}

	/**
	 * Project manager for this server. It registers itself as its own binder listener so opening,
	 * closing and renaming projects keep _projectMap in step.
	 */
	private class MyProjectManager extends ProjectManager implements BinderManagerListener {
		public MyProjectManager() {
			super(ServerHomeNode.this);
			addBinderManagerListener(this);
		}

		public boolean isCompileSupport() {
			return true;
		}
		
		public boolean isNameExists(String name) {
			return getFilePathByProjectName(name) != null;
		}

		/**
		 * Adds the ".xfp" extension when missing and prefixes a non-empty dir: dir "proj" and name
		 * "order" check "proj/order.xfp".
		 */
		public boolean isFileNameExists(String dir, String name) {
			if (!name.endsWith(".xfp")) {   //NON-NLS
				name = name + ".xfp";   //NON-NLS
			}
			if (dir != null && dir.length() > 0) {
				name = dir + "/" + name;   //NON-NLS
			}
			return ServerHomeNode.this.isFileNameExists(name);
		}

		/**
		 * Replaces the id under the same path so the new name keeps the old file path.
		 */
		protected void binderNameChanged(String oldName, String newName) {
			String filepath = getFilePathByProjectName(oldName);
			if (filepath != null) {
				ProjectId id = new ProjectId(_username, newName);
				id.setFileName(filepath);
				_projectMap.put(filepath, id);
			}
		}
		
		/**
		 * A project opened before the map knew it is added with the login user as owner before the
		 * generic open handling.
		 */
		public void binderOpened(BinderManagerEvent e) {
			Project project = (Project)e.getBinder();
			String filepath = project.getFilePath();
			if (_projectMap.get(filepath) == null) {
				ProjectId id = new ProjectId(_username, project.getName());
				id.setFileName(filepath);
				_projectMap.put(filepath, id);
			}
			doBinderOpened(project);
		}
		
		/**
		 * If the project's file no longer exists on the server, its map entry is removed and the
		 * server registration is dropped by name; a failed unregister is printed and closing
		 * continues.
		 */
		public void binderClosed(BinderManagerEvent e) {
			Project project = (Project)e.getBinder();
			String filepath = project.getFilePath();
			boolean bExist = isFileNameExists(null, filepath);
			if (!bExist) {
				_projectMap.remove(filepath);
				try {
					_client.unregist(project.getName());
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			doBinderClosed(project, bExist);
		}
		
		/**
		 * The project's directory is the path up to its last slash, "a/b/p.xfp" gives "a/b" and a
		 * root file gives null, and is passed to the load helper.
		 */
		public Project loadProject(String filepath) throws IOException, ParseException {
			int idx = filepath.lastIndexOf('/');
			String dir = (idx == -1) ? null : filepath.substring(0, idx);
			ProjectParser parser = new ProjectParser(new ProjectLoadHelper(ServerHomeNode.this, dir));
			parser.addParserListener(Application.getInstance());
			return parser.parse(doLoadDocument(filepath, this), filepath);
		}
	
		/**
		 * Flow renames are sent to the server before saveXFP2 stores the new XML, while the
		 * original project name is still known.
		 */
		protected void doSaveProject(Project project) throws IOException {
			Document doc = serializeProject(project);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputStreamByStream os = new OutputStreamByStream(bos);
			try {
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				writer.write(doc);
			} finally {
				os.close();
			}
			checkFlowName(project);
			byte[] data = bos.toByteArray();
			_client.saveXFP2(project.getName(), project.getFilePath(), data);
		}

		public void compileProject(Project project, CompileResultHandler handler) throws IOException {
			doCompileProject(project, false, handler);
		}

		protected void doCompileAndSave(Project project, CompileResultHandler handler) throws IOException {
			checkFlowName(project);
			doCompileProject(project, true, handler);
		}
		
		/**
		 * Only a project with an original name gets renames: each flow whose original name differs
		 * from its current one is renamed on the server. The original names are reset afterwards
		 * in every case, so a second save sends nothing again.
		 */
		private void checkFlowName(Project project) throws IOException {
			if (project.getOriginalName() != null) {
				for (int i = 0; i < project.getFlowCount(); i++) {
					Flow flow = project.getFlow(i);
					String oldName = flow.getOriginalName();
					if (oldName != null && !oldName.equals(flow.getName())) {
						_client.renameFlow(project.getOriginalName(), oldName, flow.getName());
					}
				}
			}
			project.resetOriginalName();
		}
		
		/**
		 * Deletes the project file under a lock, then the companion file at the same path with "2"
		 * appended, then drops the map entry and, if one existed, the server registration.
		 */
		public void deleteProject(String filepath) throws IOException {
			FileManager fm = getFileManager();
			fm.lockAndDelete(fm.getFileInfo(filepath));
			fm.delete(fm.getFileInfo(filepath + "2"));   //NON-NLS
	
			ProjectId id = (ProjectId)_projectMap.remove(filepath);
			if (id != null) {
				_client.unregist(id.getName());
			}
		}
	
		/**
		 * Returns the id's own file name, which equals its map key by the map's invariant.
		 */
		public String getProjectFilePath(String name) {
			if (_projectMap == null) {
				return null;
			}
			Iterator it = _projectMap.values().iterator();
			while (it.hasNext()) {
				ProjectId id = (ProjectId)it.next();
				if (id.getName().equals(name)) {
					return id.getFileName();
				}
			}
			return null;
		}
		
		/**
		 * Returns null when disconnected; otherwise narrows the search with target 1 before asking
		 * the server, while the library manager uses 2.
		 */
		public List searchProperty(String keyword, SearchOptionEx option) throws IOException {
			if (_client == null) {
				return null;
			}
			option.setTargetExt(1);
			return _client.searchProperty(keyword, option);
		}

		public List searchSubFlow(String projectName, String flowName, SearchOptionEx option) throws IOException {
			if (_client == null) {
				return null;
			}
			return _client.searchSubFlow(projectName, flowName, option);
		}
		
		public List searchExternalVariables(ExternalVariables ev, Variable v, SearchOptionEx option) throws IOException {
			if (_client == null) {
				return null;
			}
			return _client.searchExternalVariables(ev.getFilePath(), v.getId(), option);
		}
		
		public List searchSubFunction(String libFileName, String funcName, SearchOptionEx option) throws IOException {
			if (_client == null) {
				return null;
			}
			return _client.searchSubFunction(libFileName, funcName, option);
		}
		
		public List searchAspectOrientated(String[] formatid, SearchOptionEx option, Map<String, String> includes) throws IOException {
			if (_client == null) {
				return null;
			}
			return AspectUtil.search(_client, formatid, option, includes);
		}

		public ProjectListProvider getProjectListProvider() {
			return new ProjectListProviderImpl(null);
		}
		
		public Document loadDocument(String filepath) throws IOException, ParseException {
			return ServerHomeNode.this.doLoadDocument(filepath, this);
		}
	}
	
	/**
	 * Function library manager for this server, keeping _funclibMap in step through its own binder
	 * events.
	 */
	private class MyFunctionLibManager extends FunctionLibManager implements BinderManagerListener {
		public MyFunctionLibManager() {
			super(ServerHomeNode.this);
			addBinderManagerListener(this);
		}

		private String getFilePathByLibName(String name) {
			if (_funclibMap == null) {
				return null;
			}
			Iterator it = _funclibMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				String filepath = (String)entry.getKey();
				String libname = (String)entry.getValue();
				if (name.equals(libname)) {
					return filepath;
				}
			}
			return null;
		}

		public boolean isNameExists(String name) {
			return getFilePathByLibName(name) != null;
		}

		/**
		 * Same path rule as the project manager but with the ".xmp" extension.
		 */
		public boolean isFileNameExists(String dir, String name) {
			if (!name.endsWith(".xmp")) {   //NON-NLS
				name = name + ".xmp";   //NON-NLS
			}
			if (dir != null && dir.length() > 0) {
				name = dir + "/" + name;   //NON-NLS
			}
			return ServerHomeNode.this.isFileNameExists(name);
		}

		protected void binderNameChanged(String oldName, String newName) {
			String filepath = getFilePathByLibName(oldName);
			if (filepath != null) {
				_funclibMap.put(filepath, newName);
			}
		}
		
		public void binderOpened(BinderManagerEvent e) {
			FunctionLib lib = (FunctionLib)e.getBinder();
			String filepath = lib.getFilePath();
			if (_funclibMap.get(filepath) == null) {
				_funclibMap.put(filepath, lib.getName());
			}
			doBinderOpened(lib);
		}
		
		/**
		 * Only the map entry is removed when the file is gone; unlike projects there is no server
		 * registration to drop.
		 */
		public void binderClosed(BinderManagerEvent e) {
			FunctionLib lib = (FunctionLib)e.getBinder();
			String filepath = lib.getFilePath();
			boolean bExist = isFileNameExists(null, filepath);
			if (!bExist) {
				_funclibMap.remove(filepath);
			}
			doBinderClosed(lib, bExist);
		}

		public FunctionLib loadFunctionLib(String filepath) throws IOException, ParseException {
			FunctionLibParser parser = new FunctionLibParser();
			parser.addParserListener(Application.getInstance());
			return parser.parse(doLoadDocument(filepath, this), filepath);
		}
		
		/**
		 * Saving a library always uploads and compiles it in one step.
		 */
		protected void doSaveFunctionLib(FunctionLib lib) throws IOException {
			doCompileFunctionLib(lib, true);
		}
		
		/**
		 * Removes the library file under a lock; the map entry is cleared by fileDeleted.
		 */
		public void deleteFunctionLib(String filepath) throws IOException {
			FileManager fm = getFileManager();
			fm.lockAndDelete(fm.getFileInfo(filepath));
		}

		public String getFunctionLibFilePath(String name) {
			if (_funclibMap == null) {
				return null;
			}
			Iterator it = _funclibMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				if (name.equals(entry.getValue())) {
					return (String)entry.getKey();
				}
			}
			return null;
		}
		
		public FunctionLibListProvider getFunctionLibListProvider() {
			return new FunctionLibListProviderImpl();
		}

		public Document loadDocument(String filepath) throws IOException, ParseException {
			return ServerHomeNode.this.doLoadDocument(filepath, this);
		}
		
		/**
		 * Loads another user's library straight from the server; returns null when disconnected or
		 * when the server returns no document.
		 */
		public FunctionLib loadFunctionLib(String user, String filepath) throws IOException, ParseException, AsteriaClientException {
			FlowDeployClient client = getClient();
			if (client == null) {
				return null;
			}
			Document doc = client.loadFunctionLib(user, filepath);
			if (doc == null) {
				return null;
			} else {
				FunctionLibParser parser = new FunctionLibParser();
				parser.addParserListener(Application.getInstance());
				return parser.parse(doc, filepath);
			}
		}

		public List searchProperty(String keyword, SearchOptionEx option) throws IOException {
			if (_client == null) {
				return null;
			}
			option.setTargetExt(2);
			return _client.searchProperty(keyword, option);
		}
	}
	
	/**
	 * Fetches the server context for the login user once and caches it. A failure caches the
	 * sentinel, so this returns null until disconnect or the first refresh clears the cache.
	 */
	public ContextSetting getContextSetting() {
		if (_contextSetting == null && isConnected()) {
			ContextSettingClient client = new ContextSettingClient(getClient());
			try {
				_contextSetting = client.getContext(client.getLoginUser());
			} catch (AsteriaClientException e) {
				e.printStackTrace();
			}
			if (_contextSetting == null) {
				_contextSetting = DUMMY_CONTEXT_SETTING;
			}
		}
		return (_contextSetting instanceof ContextSetting) ? (ContextSetting)_contextSetting : null;
	}
	
	protected DirectoryNode createDirectoryNode(FileInfo info) {
		return new DirectoryNode(info, isHttpDirectory(info));
	}
	
	public boolean isHttpDirectory(FileInfo info) {
		return isHttpDirectory(info.getRelativePath());
	}

	/**
	 * Without a context nothing counts as HTTP; an empty document root makes every path count.
	 * With root "web", both "web" and "web/img" match but "website" does not.
	 */
	public boolean isHttpDirectory(String filepath) {
		ContextSetting setting = getContextSetting();
		if (setting == null) {
			return false;
		}
		String s = setting.getDocumentRoot();
		if (s == null || s.length() == 0) {
			return true;
		}
		return s.equals(filepath) || (filepath.startsWith(s + '/'));
	}
	
	/**
	 * Filters the cached sorted list by type in two passes, counting and then filling an array of
	 * exact size. Returns null when disconnected, when loading fails, or when no trigger has the
	 * type.
	 */
	public Trigger[] getTriggers(String type) {
		if (!isConnected()) {
			return null;
		}
		if (_triggers == null) {
			try {
				_triggers = _client.getTriggerList();
				Arrays.sort(_triggers, new TriggerComparator());
			} catch (AsteriaClientException e) {
				return null;
			}
		}
		int cnt = 0;
		for (int i = 0; i < _triggers.length; i++) {
			if (_triggers[i].getType().equals(type)) {
				cnt++;
			}
		}
		if (cnt == 0) {
			return null;
		}
		Trigger[] ret = new Trigger[cnt];
		int idx = 0;
		for (int i = 0; i < _triggers.length; i++) {
			if (_triggers[i].getType().equals(type)) {
				ret[idx++] = _triggers[i];
			}
		}
		return ret;
	}
	
	public Trigger[] getAllTriggers() {
		if (!isConnected()) {
			return null;
		}
		if (_triggers == null) {
			try {
				_triggers = _client.getTriggerList();
				Arrays.sort(_triggers, new TriggerComparator());
			} catch (AsteriaClientException e) {
				return null;
			}
		}
		return _triggers;
	}
	
	/**
	 * Uses plain HTTP when the context defines an HTTP port, otherwise HTTPS.
	 */
	public URL createURL(String filepath) throws MalformedURLException {
		ContextSetting cs = getContextSetting();
		if (cs == null) {
			return null;
		}
		return createURL(filepath, cs.getHttpPort() != -1);
	}
	
	/**
	 * Strips any port from the host and uses the context's port instead. A path under the document
	 * root is cut to the part after it: root "web" and "web/a.html" give context path plus
	 * "/a.html"; any other path is prefixed with "/".
	 */
	public URL createURL(String filepath, boolean bHttp) throws MalformedURLException {
		if (!isConnected()) {
			return null;
		}
		ContextSetting cs = getContextSetting();
		if (cs == null) {
			return null;
		}
		String host = getHost();
		if (host.indexOf(':') != -1) {   //NON-NLS
			host = host.substring(0, host.indexOf(':'));   //NON-NLS
		}
		int port = bHttp ? cs.getHttpPort() : cs.getHttpsPort();
		String context = cs.getContextPath();
		String path = null;
		String docroot = cs.getDocumentRoot();

		if (docroot != null && docroot.length() > 0 && filepath.startsWith(docroot)) {
			docroot = docroot.replace('\\', '/');   //NON-NLS
			path = filepath.substring(docroot.length());
		} else {
			path = "/" + filepath;   //NON-NLS
		}

		return new URL(bHttp ? "http" : "https", host, port, context + path);   //NON-NLS
	}

	/**
	 * "srv:9000" gives host "srv" and port 9000; a port that does not parse keeps the default
	 * port. The user name is split at its last slash into domain and user, like connect does.
	 */
	public ServerInfo getServerInfo() {
		String host = getHost();
		int port = LoginUtil.getDefaultPort();
		int idx = host.indexOf(':');
		if (idx != -1) {
			try {
				port = Integer.parseInt(host.substring(idx + 1));
			} catch (NumberFormatException e) {
			}
			host = host.substring(0, idx);
		}

		String domain = null;
		String username = getUserName();
		idx = username.lastIndexOf('/');
		if (idx != -1) {
			domain = username.substring(0, idx);
			username = username.substring(idx + 1);
		}
		Password password = getPassword();
		return new LoginAddress(host, port, domain, username, password);
	}

	/**
	 * Returns null when the server cannot supply license information.
	 */
	protected LicenseInfo createLicenseInfo() {
		try {
			return _client.getLicenseInfo();
		} catch (AsteriaClientException e) {
			return null;
		}
	}
	
	/**
	 * Renaming a directory moves every project under it. The ids are collected first because
	 * projectFileNameChanged removes and re-adds map entries, which must not happen while
	 * iterating the map: renaming "a" to "b" moves "a/p.xfp" to "b/p.xfp".
	 */
	public void fileRenamed(FileManagerEvent e) {
		String filepath = e.getFilePath();
		if (getDirectoryNode(filepath, false) != null) {
			List list = null;
			String dirpath = filepath + '/';   //NON-NLS
			Iterator it = _projectMap.values().iterator();
			while (it.hasNext()) {
				ProjectId id = (ProjectId)it.next();
				if (id.getFileName().startsWith(dirpath)) {
					if (list == null) {
						list = new ArrayList();
					}
					list.add(id);
				}
			}
			if (list != null) {
				String newdir = e.getNewFilePath() + '/';   //NON-NLS
				for (int i = 0; i < list.size(); i++) {
					ProjectId id = (ProjectId)list.get(i);
					String oldpath = id.getFileName();
					String newpath = newdir + oldpath.substring(dirpath.length());
					projectFileNameChanged(oldpath, newpath);
				}
			}
		} else if (filepath.endsWith(".xfp")) {   //NON-NLS
			projectFileNameChanged(filepath, e.getNewFilePath());
		}
		super.fileRenamed(e);
	}
	
	/**
	 * Moves the entry to its new key, updates the id's file name to match, and tells the server; a
	 * server error is ignored, leaving the local map updated.
	 */
	private void projectFileNameChanged(String oldpath, String newpath) {
		ProjectId id = (ProjectId)_projectMap.remove(oldpath);
		if (id != null) {
			id.setFileName(newpath);
			_projectMap.put(newpath, id);
			try {
				_client.changeProjectFileName(id.getName(), newpath);
			} catch (AsteriaClientException ex) {
			}
		}
	}
	
	/**
	 * Collects the projects affected by the deleted file or directory and removes library entries
	 * under it. The collected projects are unregistered only after the superclass handles the
	 * deletion, and each map entry is removed only when its unregister succeeds.
	 */
	public void fileDeleted(FileManagerEvent e) {
		String filepath = e.getFilePath();
		List list = null;
		if (getDirectoryNode(filepath, false) != null) {
			String dirpath = filepath + '/';   //NON-NLS
			Iterator it = _projectMap.values().iterator();
			while (it.hasNext()) {
				ProjectId id = (ProjectId)it.next();
				if (id.getFileName().startsWith(dirpath)) {
					if (list == null) {
						list = new ArrayList();
					}
					list.add(id);
				}
			}
			if (_funclibMap != null) {
				it = _funclibMap.keySet().iterator();
				while (it.hasNext()) {
					String libpath = (String)it.next();
					if (libpath.startsWith(dirpath)) {
						// Removing through the iterator is what lets entries be dropped during
						// this loop.
						it.remove();
					}
				}
			}
		} else if (filepath.endsWith(".xfp")) {   //NON-NLS
			ProjectId id = (ProjectId)_projectMap.get(filepath);
			if (id != null) {
				list = new ArrayList();
				list.add(id);
			}
		} else if (filepath.endsWith(".xmp")) {   //NON-NLS
			if (_funclibMap != null) {
				_funclibMap.remove(filepath);
			}
		}
		super.fileDeleted(e);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ProjectId id = (ProjectId)list.get(i);
				try {
					_client.unregist(id.getName());
					_projectMap.remove(id.getFileName());
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Updates the cached list: a trigger with the same key is replaced in place, otherwise the
	 * trigger is appended and the list re-sorted. Nothing happens when triggers cannot be loaded.
	 */
	void addTrigger(Trigger t) {
		Trigger[] ts = getAllTriggers();
		if (ts == null) {
			return;
		}
		for (int i = 0; i < ts.length; i++) {
			if (ts[i].getKey().equals(t.getKey())) {
				ts[i] = t;
				_triggers = ts;
				return;
			}
		}
		Trigger[] ts2 = new Trigger[ts.length + 1];
		System.arraycopy(ts, 0, ts2, 0, ts.length);
		ts2[ts2.length - 1] = t;
		Arrays.sort(ts2, new TriggerComparator());
		_triggers = ts2;
	}
	
	/**
	 * Copies every trigger whose key differs into an array one shorter; the cache is replaced only
	 * when a matching key was found, so a missing trigger leaves it unchanged.
	 */
	void removeTrigger(Trigger t) {
		Trigger[] ts = getAllTriggers();
		if (ts == null || ts.length == 0) {
			return;
		}

		Trigger[] ts2 = new Trigger[ts.length - 1];
		int idx = 0;
		boolean bRemove = false;
		for (int i = 0; i < ts.length; i++) {
			if (ts[i].getKey().equals(t.getKey())) {
				bRemove = true;				
			} else if (idx < ts2.length) {
				ts2[idx++] = ts[i];
			}
		}
		if (bRemove) {
			_triggers = ts2;
		}
	}
	
	/**
	 * Forces the next trigger request to reload from the server.
	 */
	void refreshTriggers() {
		_triggers = null;
	}

	public PluginResponse pluginCall(PluginRequest request) throws IOException {
		return _client.pluginCall(request);
	}
	
	/**
	 * File client whose downloads are wrapped in HttpInputStream so the response headers stay
	 * reachable after download; a null stream stays null.
	 */
	public static class MyFileClient extends FileClient {
		public MyFileClient(String url) {
			this(url, true);
		}
		public MyFileClient(String url, boolean hideSystemFiles) {
			super(url, hideSystemFiles);
		}
		public MyFileClient(AsteriaClient client) {
			this(client, true);
		}
		public MyFileClient(AsteriaClient client, boolean hideSystemFiles) {
			super(client, hideSystemFiles);
		}
		protected InputStream downloadInputStream(HttpMethod method, InputStream is) {
			return (is == null) ? null : new HttpInputStream(method, is);
		}		
	}
	
	/**
	 * Keeps the HTTP method behind a download so its headers can be read and its connection
	 * released when the stream closes.
	 */
	private static class HttpInputStream extends FilterInputStream {
		private HttpMethod _method = null;

		public HttpInputStream(HttpMethod method, InputStream stream) {
			super(stream);
			_method = method;
		}

		public String getHeader(String h) {
			if (_method != null) {
				Header head = _method.getResponseHeader(h);
				if (head != null) {
					return head.getValue();
				}
			}
			return null;
		}
		
		/**
		 * A missing Last-Modified header gives the current time; a header that does not parse in
		 * the HTTP date format gives null.
		 */
		public Date lastModified() {
			String ld = getHeader("Last-Modified"); //NON-NLS
			Date dt = null;
			if (ld != null) {
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				try {
					dt = format.parse(ld);
				} catch (Exception e) {  
				}
			} else {
				dt = new Date();
			}
			return dt;
		}
		
		/**
		 * The method is released once and then cleared, so closing again does not release it a
		 * second time.
		 */
		public void close() throws IOException {
			super.close();
			if (_method != null) {
				_method.releaseConnection();
				_method = null;
			}
		}
	}
}
