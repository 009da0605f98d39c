/*
 * Adapts a ServerHomeNode and the deploy client it holds to the monitor and trigger-setting
 * controller interfaces. Trigger register, unregister and update calls go to the remote client
 * first; only if that call returns normally is the node's local trigger list changed and the
 * listeners told. Server facts such as FTP availability, HTTP(S) ports, holiday names, connection
 * names, flow names and flow arguments are fetched on first use and kept in fields. refresh()
 * reloads the node, clears most of those caches and fires a refresh event so views reload. Worker
 * and request lists are snapshots rebuilt on demand, and flow control commands run on their own
 * thread.
 */
package com.pelvonia.asteria.flowbuilder2.server;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSetting;
import com.pelvonia.asteria.flowengine2.ashttpd.ProtocolInfo;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.client.FlowExecuteClient;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.interfaces.ImportResult;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.tm.event.RefreshEvent;
import com.pelvonia.asteria.tm.event.RefreshListener;
import com.pelvonia.asteria.tm.event.TriggerEvent;
import com.pelvonia.asteria.tm.event.TriggerListener;
import com.pelvonia.asteria.tm.monitor.MonitorController;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerTypeManager;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.w3c.dom.Document;

public class TriggerControllerImpl implements MonitorController, TriggerSettingController {
	/**
	 * Fallback ports, used when the server reports no protocol info for a protocol or the query
	 * fails.
	 */
	private static final int DEFAULT_HTTP_PORT = 21380;
	private static final int DEFAULT_HTTPS_PORT = 21443;

	private static final String FTP_LOGIN_ROLE = "asteria.FtpService.login";

	private ServerHomeNode _shn;
	private ProjectListProvider _projectListProvider = null;

	private EventListenerList _listenerList = new EventListenerList();
	private ServerInfo _serverInfo = null;
	
	/**
	 * Null means the server has not been asked yet; refresh() sets these back to null.
	 */
	private Boolean _bFtpAvailable = null;
	private Boolean _bFtpUser = null;
	/**
	 * -1 means not yet queried. The port getters and the supported getters both test this
	 * sentinel, so the initial supported flags hold only until the first query.
	 */
	private int _httpPort = -1;
	private int _httpsPort = -1;
	private boolean _bHttpSupported = true;
	private boolean _bHttpsSupported = false;
	private String[] _holidays = null;
	
	/**
	 * Lazy caches keyed by connection type, by project name, and by project and flow joined with a
	 * tab.
	 */
	private Map _connectionMap = new HashMap();
	private Map _flowMap = new HashMap();
	private Map _argMap = new HashMap();
	
	/**
	 * Null means not loaded; the count and index getters rebuild them on first use.
	 */
	private List _workerList = null;
	private List _requestList = null;
	private List _sessionList = null;

	public TriggerControllerImpl(ServerHomeNode shn) {
		_shn = shn;
		// Loads triggers at construction so the list getters have data from the start.
		_shn.refreshTriggers();
	}

	public boolean isLoggedIn() {
		return _shn.isConnected();
	}

	public FlowDeployClient getClient() {
		return _shn.getClient();
	}

	/********************************************************************************/
	/** Trigger List Operation                                                     **/
	/********************************************************************************/ 
	public int getTriggerCount() {
		// Reads the node's array on every call, so the count follows the node without a local
		// copy.
		Trigger[] triggers = _shn.getAllTriggers();
		return triggers == null ? 0 : triggers.length;
	}

	public Trigger getTrigger(int idx) {
		Trigger[] triggers = _shn.getAllTriggers();
		// An index past the end returns null, but a negative index throws
		// ArrayIndexOutOfBoundsException.
		if ((triggers == null) || (idx >= triggers.length))
			return null; 
		return triggers[idx];
	}

	public Trigger getTrigger(String name) {
		Trigger[] triggers = _shn.getAllTriggers();
		if (triggers == null) return null;

		for (int i = 0; i < triggers.length; i++) {
			Trigger t = triggers[i]; 
			// Linear search by name; the first match wins, and a null name throws once there is at
			// least one trigger.
			if (name.equals(t.getName())) return t;
		}

		return null;
	}


	/********************************************************************************/
	/** Server Connection Operation                                                **/
	/********************************************************************************/ 
	public LicenseInfo getLicenseInfo() {
		return _shn.getLicenseInfo();
	}

	/**
	 * Before a trigger goes to the server, a project id with no file name gets one from the
	 * project list provider. The id is changed in place, so the caller's trigger object is altered
	 * too.
	 */
	private void checkProjectFileName(Trigger t) {
		if (!(t.getRelatedObject() instanceof TriggerObject))
			return;

		TriggerObject to = (TriggerObject)t.getRelatedObject();
		ProjectId id = to.getProjectId();
		if (id == null) return;
		if (id.getFileName() == null)
			id.setFileName(getProjectFileName(id.getName()));
	}

	public void refresh() {
		try {
			// An IOException here is ignored; the caches are still cleared and listeners still
			// notified.
			_shn.refresh();
		} catch (IOException e) {}

		_bFtpAvailable = null;
		_bFtpUser = null;
		_holidays = null;
		_httpPort = -1;
		_httpsPort = -1;
		
		_connectionMap.clear();
		_flowMap.clear();
		_argMap.clear();
		
		_workerList = null;
		_requestList = null;
		_sessionList = null;
		
		fireRefreshEvent();
	}

	/********************************************************************************/
	/** Trigger Control Operation                                                  **/
	/********************************************************************************/
	public boolean registerTrigger(Trigger t) throws IOException {
		return registerTrigger(t, true);
	}

	/**
	 * The server call comes first: if it throws, the node and listeners are left untouched. bFire
	 * chooses whether an "added" event is sent.
	 */
	private boolean registerTrigger(Trigger t, boolean bFire) throws IOException {
		checkProjectFileName(t);
		getClient().registerTrigger(t);

		_shn.addTrigger(t);
		if (bFire) fireTriggerEvent(t, null, 1);
		return true;    
	}

	public boolean unregisterTrigger(Trigger t) throws IOException {
		return unregisterTrigger(t, true);
	}

	private boolean unregisterTrigger(Trigger t, boolean bFire) throws IOException {
		// Same order as registration: the trigger is removed locally and a "removed" event (id 2)
		// is fired only after the server call returns.
		getClient().unregisterTrigger(t);

		_shn.removeTrigger(t);
		if (bFire) fireTriggerEvent(t, null, 2);
		return true;    
	}

	public Trigger updateTrigger(Trigger ot, Trigger nt) throws IOException {
		checkProjectFileName(nt);
		// The trigger the server returns replaces nt, so the node stores it and listeners receive
		// it as the new trigger next to the old one.
		nt = getClient().updateTrigger(ot, nt);

		_shn.removeTrigger(ot);
		_shn.addTrigger(nt);

		fireTriggerEvent(ot, nt, 3);
		return nt;
	}

	public boolean pauseTrigger(Trigger t) throws IOException {
		// The local enabled flag and the trigger type's view change only when the server reports
		// success.
		boolean ret = getClient().pauseTrigger(t);
		if(ret) {
			t.setEnabled(false);
			TriggerTypeManager.getTriggerType(t).refresh();
		}
		return ret;
	}

	public boolean resumeTrigger(Trigger t) throws IOException {
		boolean ret =  getClient().resumeTrigger(t);
		if(ret) {
			t.setEnabled(true);
			TriggerTypeManager.getTriggerType(t).refresh();
		}
		return ret;
	}

	// id: 1 = added, 2 = removed, 3 = updated
	private void fireTriggerEvent(Trigger ot, Trigger nt, int id) {
		// One EventListenerList holds both trigger and refresh listeners; getListeners filters by
		// class. No event object is built when there are no trigger listeners, and an id other
		// than 1 to 3 notifies nobody.
		TriggerListener[] ls = _listenerList.getListeners(TriggerListener.class);
		if (ls.length <= 0) return;

		TriggerEvent e = new TriggerEvent(this, ot, nt, id);
		for (int i = 0; i < ls.length; i++) {	
			TriggerListener l = ls[i];
			switch (id) {
			case 1:
				l.triggerAdded(e);
				break;
			case 2:
				l.triggerRemoved(e);
				break;
			case 3:
				l.triggerUpdated(e);
				break;
			}
		}
	}

	public void addTriggerListener(TriggerListener l) {
		_listenerList.add(TriggerListener.class, l);
	}

	public void removeTriggerListener(TriggerListener l) {
		_listenerList.remove(TriggerListener.class, l);
	}


	/********************************************************************************/
	/** Export / Import Operation                                                  **/
	/********************************************************************************/ 
	public ImportResult importTriggers(Document doc, int updateOption, int enableOption) throws IOException {
		return getClient().importTriggers(doc, updateOption, enableOption);
	}

	public Document exportTriggers(Trigger[] triggers, int option) throws IOException {
		return getClient().exportTriggers(triggers, option);
	}

	/********************************************************************************/
	/** Control Panel Operation                                                    **/
	/********************************************************************************/ 
	public boolean isFtpServiceAvailable() {
		// Available if either the FTP or the SFTP service exists. A failure is cached as false and
		// is not retried until refresh().
		if (_bFtpAvailable == null) {
			try {
				boolean availableFtpService = Boolean.valueOf(new FlowAdminClient(getClient()).isServiceAvailable("FtpService"));
				boolean availableSFTPService = Boolean.valueOf(new FlowAdminClient(getClient()).isServiceAvailable("SFTPService"));

				_bFtpAvailable = availableFtpService || availableSFTPService;
			} catch (AsteriaClientException e) {
				e.printStackTrace();
				_bFtpAvailable = Boolean.FALSE;
			}
		}
		return _bFtpAvailable;
	}

	public boolean isFtpUser() {
		if (_bFtpUser == null) {
			// Uses a separate REST client on the same URL, with the application's proxy and the
			// current user's credentials, and logs out after reading the role. Any client failure
			// caches false until refresh().
			FlowAdminClient client = new FlowAdminClient(new RestCallHandler(getClient().getURL()));
			Application.getInstance().getProxySetting().applyTo(client);
			try {
				client.login(
					getClient().getUserName(), 
					getClient().getPassword(),
					60L);
				
				User user = client.getLoginUser();
				_bFtpUser = user != null && user.hasRole(FTP_LOGIN_ROLE);
				client.logout();
			} catch (AsteriaClientException e) {
				e.printStackTrace();
				_bFtpUser = Boolean.FALSE;
			}
		}
		return _bFtpUser;
	}
	
	public ServerInfo getServerInfo() {
		// Cached for the life of this object; refresh() does not clear it.
		if (_serverInfo == null) _serverInfo = _shn.getServerInfo();
		return _serverInfo;
	}
	
	public String getServerName() {
		return LoginUtil.getServerNameFromURL(getClient().getURL());
	}

	public int getServerPortHttp() {
		if (_httpPort == -1) {
			setupProtocolInfo("http");		
		}
		return _httpPort;
	}
		
	public int getServerPortHttps() {
		if (_httpsPort == -1) {
			setupProtocolInfo("https");		
		}
		return _httpsPort;
	}
		
	public boolean isHttpSupported() {
		// Tests the port sentinel, not the flag, because setupProtocolInfo sets both together.
		if (_httpPort == -1) {
			setupProtocolInfo("http");		
		}
		return _bHttpSupported;
	}
	
	public boolean isHttpsSupported() {
		if (_httpsPort == -1) {
			setupProtocolInfo("https");		
		}
		return _bHttpsSupported;
	}
	
	/**
	 * Any protocol other than "http" updates the HTTPS fields. For example, "https" with a null
	 * reply leaves port 21443 and supported false.
	 */
	private void setupProtocolInfo(String protocol) {
		boolean bHttp = "http".equals(protocol);
		int port = bHttp ? DEFAULT_HTTP_PORT : DEFAULT_HTTPS_PORT;
		boolean bSupport = false;
		
		try {
			ProtocolInfo info = new FlowAdminClient(getClient()).getProtocolInfo(protocol);
			if (info != null) {
				bSupport = true;
				port = info.getPort();
			}
		} catch (AsteriaClientException e) {
		}

		if (bHttp) {
			_bHttpSupported = bSupport;
			_httpPort = port;
		} else {
			_bHttpsSupported = bSupport;
			_httpsPort = port;		
		}
	}
	
	public String getContextPath() {
		ContextSetting setting = _shn.getContextSetting();
		return setting != null ? setting.getContextPath() : null;
	}
		
	public String getUserName() {
		return getClient().getUserName();
	}

	public String[] getHolidayNames() {
		if (_holidays == null) {
			try {
				// A failure leaves the field null, so the next call retries and this method may
				// return null.
				_holidays = getClient().getSchedulerHolidayNameList();
			} catch (AsteriaClientException e) {
			}
		}
		return _holidays;
	}
	
	public SchedulerItem getSchedulerItem(String id) {
		try {
			return getClient().getSchedulerItem(id);
		} catch (AsteriaClientException e) {
			return null;
		}
	}
	
	public void addRefreshListener(RefreshListener l) {
		_listenerList.add(RefreshListener.class, l);
	}

	public void removeRefreshListener(RefreshListener l) {
		_listenerList.remove(RefreshListener.class, l);
	}	

	private void fireRefreshEvent() {
		RefreshListener[] ls = _listenerList.getListeners(RefreshListener.class);
		if (ls.length > 0) {
			RefreshEvent e = new RefreshEvent(this);
			for (int i = 0; i < ls.length; i++)
				ls[i].refreshPerformed(e);
		}
	}
	
	public String[] getConnectionNames(String type) {
		// A null result or an IOException is stored as an empty array, so a type with no answer is
		// not asked again until refresh().
		String[] ret = (String[])_connectionMap.get(type);
		if (ret == null) {
			ConnectionProvider cp = _shn.createConnectionProvider();
			try {
				ret = cp.getConnectionNames(type);
			} catch (IOException e) {}
			if (ret == null) ret = new String[0];
			_connectionMap.put(type, ret);
		}
		
		return ret;
	}
	
	private ProjectListProvider getProjectListProvider() {
		// Cached once; refresh() does not reset it.
		if (_projectListProvider == null) 
			_projectListProvider = _shn.getProjectManager().getProjectListProvider();
		return _projectListProvider;
	}
	
	public String[] getProjectNames() {
		return getProjectListProvider().getProjectNames();
	}
	
	public String[] getFlowNames(String project) {
		// A null reply is stored as null, so that project is fetched again on the next call.
		String[] ret = (String[])_flowMap.get(project);
		if (ret == null) {
			ret = getProjectListProvider().getFlowNames(project);
			_flowMap.put(project, ret);
		}
		
		return ret;
	}

	public String getProjectFileName(String project) {
		return getProjectListProvider().getProjectFileName(project);
	}
	
	public VariableList getFlowArguments(String project, String flow) {
		if (project == null || flow == null)
			return null;

		// Key example: project "p1" and flow "f1" give "p1\tf1".
		String key = project + "\t" + flow;
		VariableList ret = (VariableList)_argMap.get(key);
		if (ret == null) {
			ret = getProjectListProvider().getFlowArguments(project, flow);
			_argMap.put(key, ret);
		}
		
		return ret;
	}
	
	public RequestInfo getWorkerInfo(int idx) {
		if (_workerList == null) refreshWorkerList();

		// The index is not checked; an index out of range throws IndexOutOfBoundsException from
		// the list.
		return (RequestInfo)_workerList.get(idx);
	}
	
	public int getWorkerCount() {
		if (_workerList == null) refreshWorkerList();

		return _workerList.size();
	}
	
	public void refreshWorkerList() {
		// The list is replaced before the call, so a failed call leaves an empty list rather than
		// null or the old contents.
		_workerList = new ArrayList();
		
		try {
			RequestInfo[] ts = new FlowAdminClient(getClient()).listWorker();
			for (int i = 0; i < ts.length; i++)
				_workerList.add(ts[i]);
		} catch (AsteriaClientException e) {
		}
	}
	
	public RequestInfo getRequestInfo(int idx) {
		if (_requestList == null) refreshRequestList();

		return (RequestInfo)_requestList.get(idx);
	}
	
	public int getRequestCount() {
		if (_requestList == null) refreshRequestList();

		return _requestList.size();
	}
	
	public void refreshRequestList() {
		// Same pattern as the worker list: on failure the request list stays empty.
		_requestList = new ArrayList();
		
		try {
			RequestInfo[] ts = new FlowAdminClient(getClient()).listRequest();
			for (int i = 0; i < ts.length; i++)
				_requestList.add(ts[i]);
		} catch (AsteriaClientException e) {
		}
	}

	public FlowSession getFlowSession(int idx) {
		if (_sessionList == null) refreshSessionList();

		return (FlowSession)_sessionList.get(idx);
	}
	
	public int getSessionCount() {
		if (_sessionList == null) refreshSessionList();

		return _sessionList.size();
	}
	
	public void refreshSessionList() {
		_sessionList = new ArrayList();
	}
	
	/**
	 * Runs one resume, suspend or kill command against a flow session off the calling thread,
	 * using a fresh FlowExecuteClient each run.
	 */
	private class ControlFlowThread extends Thread {
		private int _command;
		private String _id;
		
		ControlFlowThread(int command, String id) {
			_command = command;
			_id = id;
		}
		
		// command: 1 = resume, 2 = suspend, 3 = kill
		public void run() {
			FlowExecuteClient client = new FlowExecuteClient(getClient());
			try {
				switch (_command) {
				case 1:
				case 2:
					// The status request carries only the id; each optional part of the reply is
					// switched off.
					RunningStatusRequest rsr = new RunningStatusRequest(_id);
					rsr.setReturnComponentProperties(false);
					rsr.setReturnFlowVariables(false);
					rsr.setReturnProjectVariables(false);
					rsr.setReturnExternalVariables(false);
					rsr.setReturnSessionVariables(false);
					rsr.setReturnStream(false);
					rsr.setReturnSystemVariables(false);
					
					if (_command == 1)
						client.resume(rsr);
					else
						client.suspend(rsr);
					break;
				case 3:
					client.killFlow(_id, 5);
					break;
				}
			} catch (AsteriaClientException e) {
			}
		}
	}
	
	public void controlFlow(int command, String id) {
		// Returns at once without waiting. A command outside 1 to 3 starts a thread that does
		// nothing.
		Thread thread = new ControlFlowThread(command, id);
		thread.start();
	}
}
