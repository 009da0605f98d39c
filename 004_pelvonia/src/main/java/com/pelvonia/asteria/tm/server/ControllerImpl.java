/*
 * Wraps one logged-in FlowDeployClient, plus connection, admin and execute clients built on it, to
 * serve the monitor and trigger-setting screens. Projects, connections, holidays, triggers,
 * workers and requests are fetched from the server on first use and cached in fields; refresh()
 * reloads them all and then notifies refresh listeners. Trigger registration, removal and update
 * first call the server, then change the cached sorted trigger list and fire trigger events to
 * listeners. Most client errors go to processException, which discards them, so a failed load
 * leaves an empty, partial or earlier cache rather than an error. A client must be set, by login()
 * or the second constructor, before queries run.
 */
package com.pelvonia.asteria.tm.server;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.connection.client.ConnectionClient;
import com.pelvonia.asteria.connection.client.ExternalConnectionClient;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSetting;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSettingClient;
import com.pelvonia.asteria.flowengine2.ashttpd.ExternalContextSettingClient;
import com.pelvonia.asteria.flowengine2.ashttpd.ProtocolInfo;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.client.FlowExecuteClient;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.interfaces.ImportResult;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.gui.resource.Resource;
import com.pelvonia.asteria.gui.util.ReconnectHandler;
import com.pelvonia.asteria.jobscheduler.SchedulerItem;
import com.pelvonia.asteria.security.aac.Password;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.EventListenerList;

import org.w3c.dom.Document;

/**
 * Implements Comparator so it can pass itself to Collections.sort on the trigger list; ordering
 * comes from TriggerTypeManager.compare.
 */
public class ControllerImpl implements MonitorController, TriggerSettingController, Comparator {

  /**
   * Used by setupProtocolInfo when the server returns no protocol info or the query fails.
   */
  private static final int DEFAULT_HTTP_PORT = 21380;
  private static final int DEFAULT_HTTPS_PORT = 21443;

  /**
   * Role that isFtpUser looks for on the logged-in user.
   */
  private static final String FTP_LOGIN_ROLE = "asteria.FtpService.login";

  // Member variables
  private ServerInfo _serverInfo;
  /**
   * Sent by login(); the second constructor takes it from the supplied client, and isFtpUser reads
   * it back from _client.
   */
  private Password _password;
  private FlowDeployClient _client;
  private ConnectionClient _connectionClient;
  private FlowAdminClient _adminClient;
  private FlowExecuteClient _execClient;
  /**
   * Holds trigger and refresh listeners together, kept apart by listener class.
   */
  private EventListenerList _listenerList = new EventListenerList();

  private LicenseInfo _licenseInfo;

  /**
   * -1 means the protocol has not been queried yet; after setupProtocolInfo runs it holds the
   * server's port or the default.
   */
  private int _httpPort = -1;
  private int _httpsPort = -1;
  /**
   * These flags are only read after the matching port check has called setupProtocolInfo, which
   * overwrites them.
   */
  private boolean _bHttpSupported = true;
  private boolean _bHttpsSupported = false;
  private String _contextPath;

  /**
   * Made a TreeMap in refreshProjects, so getProjectNames returns names in sorted order.
   */
  private Map _projectMap; // Map of (projectName, ProjectInfo)
  /**
   * Filled by refreshConnections; a type with no entry gives an empty array in getConnectionNames.
   */
  private Map _connectionMap; // Map of (connType, connNames[])
  private String[] _holidayList;
  private List _triggerList;
  private List _workerList;
  /**
   * A null list means not loaded yet; each getter loads it on first call.
   */
  private List _requestList;
  private List _sessionList;

  /**
   * Set by setTarget and read only by getProjectNames.
   */
  private int _targetType = TARGET_ALL;
  private String _targetName = null;

  /**
   * Three states: null means unknown and triggers a server query; refresh() sets both back to
   * null.
   */
  private Boolean _bFtpAvailable = null;
  private Boolean _bFtpUser = null;

  public ControllerImpl(ServerInfo serverInfo, Password password) {
    _serverInfo = serverInfo;
    _password = password;
  }

  /**
   * Reuses an existing client and its password; setClient builds the derived clients, so queries
   * can run without calling login().
   */
  public ControllerImpl(ServerInfo serverInfo, FlowDeployClient client) {
    _serverInfo = serverInfo;
    _password = client.getPassword();
    setClient(client);
  }

  /**
   * Returns true and stores the new client only when login and the version check both succeed;
   * otherwise it shows the error and returns false, leaving the stored client as it was.
   */
  public boolean login(ReconnectHandler retryHandler) {
    // A fresh client is created for each attempt; the REST URL comes from the server address and
    // its SSL flag, and the default proxy is applied before any call.
    FlowDeployClient client = new FlowDeployClient(new RestCallHandler(LoginUtil.getRESTBaseURLfromAddress(_serverInfo.getAddress(),
      _serverInfo.isConnectWithSsl())));
    ProxySetting.getDefaultProxySetting().applyTo(client);

    try {
      client.login(LoginUtil.getCanonicalUserName(_serverInfo.getDomain(), _serverInfo.getUserName()), _password,
        LoginUtil.getDefaultLifetime());
      // -1: the server is older than this client supports
      if (client.validateServerVersion() == -1) {
        // Logs out before failing so the server session opened just above is not left behind.
        client.logout();
        // Thrown so the catch below shows it and turns it into false.
        throw new AsteriaClientException(Resource.getString("LoginDialog.VERSION.OLD"));
      }
      // The retry handler and stored client are set only after the version check passes.
      client.setRetryHandler(retryHandler);
      setClient(client);
      _licenseInfo = client.getLicenseInfo();
      return true;
    } catch (AsteriaClientException e) {
      // the window's message of a failed login (refused, unknown user, old server)
      MessageDialog.showError(e);
    }
    return false;
  }

  /**
   * Does nothing unless logged in; afterwards all clients and the license are null, so
   * isLoggedIn() returns false.
   */
  public void logout() {
    if (_client != null && _client.isLoggedIn()) {
      try {
        _client.logout();
      } catch (AsteriaClientException e) {
        processException(e);
      }
      // Cleared even when the server logout failed, because that exception is caught above.
      _client = null;
      _connectionClient = null;
      _adminClient = null;
      _execClient = null;
      _licenseInfo = null;
    }
  }

  private void setClient(FlowDeployClient client) {
    // The three derived clients all wrap this same client and share its login.
    _client = client;
    if (client != null) {
      _connectionClient = new ExternalConnectionClient(_client);
      _adminClient = new FlowAdminClient(_client);
      _execClient = new FlowExecuteClient(_client);
    }
  }

  public String toString() {
    return _serverInfo.toString();
  }

  /**
   * Trigger type data is refreshed before refreshTriggers, whose sort uses
   * TriggerTypeManager.compare; listeners run only after every list has been reloaded.
   */
  public void refresh() {
    TriggerTypeManager.refresh();

    refreshConnections();
    refreshHolidays();
    refreshProjects();
    refreshTriggers();
    refreshWorkerList();
    refreshRequestList();
    refreshSessionList();
    fireRefreshEvent();

    // Cleared so the next isFtpServiceAvailable or isFtpUser call asks the server again.
    _bFtpAvailable = null;
    _bFtpUser = null;
  }

  public String getUserName() {
    return _client.getUserName();
  }

  public FlowDeployClient getClient() {
    return _client;
  }

  public ServerInfo getServerInfo() {
    return _serverInfo;
  }

  public LicenseInfo getLicenseInfo() {
    return _licenseInfo;
  }

  public boolean isLoggedIn() {
    return _client != null && _client.isLoggedIn();
  }

  public String getServerName() {
    return LoginUtil.getServerNameFromURL(_client.getURL());
  }

  /**
   * Queries the server only on the first call, or while the stored port is still -1.
   */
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

  /**
   * Support for a protocol is known only after its port has been set up, so this keys on the port
   * sentinel.
   */
  public boolean isHttpSupported() {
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
   * Example: if the server returns null for "https", the result is unsupported with port 21443; on
   * success the flag becomes true and the server's port is used.
   */
  private void setupProtocolInfo(String protocol) {
    boolean bHttp = "http".equals(protocol);
    int port = bHttp ? DEFAULT_HTTP_PORT : DEFAULT_HTTPS_PORT;
    boolean bSupport = false;

    try {
      ProtocolInfo info = _adminClient.getProtocolInfo(protocol);
      if (info != null) {
        bSupport = true;
        port = info.getPort();
      }
    } catch (AsteriaClientException e) {
      // treated as unsupported with the default port
    }

    if (bHttp) {
      _bHttpSupported = bSupport;
      _httpPort = port;
    } else {
      _bHttpsSupported = bSupport;
      _httpsPort = port;
    }
  }

  /**
   * The path is cached only when a setting is found; a null setting or an error leaves it null, so
   * the next call asks again.
   */
  public String getContextPath() {
    if (_contextPath == null) {
      ContextSettingClient client = new ExternalContextSettingClient(_client);
      try {
        ContextSetting setting = client.getContext(client.getLoginUser());
        if (setting != null) {
          _contextPath = setting.getContextPath();
        }
      } catch (AsteriaClientException e) {
      }
    }
    return _contextPath;
  }

  public String[] getConnectionNames(String type) {
    if (_connectionMap == null) {
      refreshConnections();
    }
    // Example: a type absent from the map, or one whose entry is null, returns new String[0]
    // instead of null.
    String[] names = (String[]) _connectionMap.get(type);
    return names == null ? new String[0] : names;
  }

  /**
   * The map is replaced before the fetch; if a call fails partway, types loaded before the failure
   * stay in it.
   */
  public void refreshConnections() {
    _connectionMap = new HashMap();
    try {
      String[] types = _connectionClient.getExistConnectionTypes();
      for (int i = 0; i < types.length; i++) {
        _connectionMap.put(types[i], _connectionClient.getConnectionNames(types[i]));
      }
    } catch (AsteriaClientException e) {
      processException(e);
    }
  }

  public String[] getHolidayNames() {
    if (_holidayList == null) {
      refreshHolidays();
    }
    return _holidayList;
  }

  /**
   * On failure the earlier list stays; if none was ever loaded, getHolidayNames returns null.
   */
  public void refreshHolidays() {
    try {
      _holidayList = _client.getSchedulerHolidayNameList();
    } catch (AsteriaClientException e) {
      processException(e);
    }
  }

  /**
   * Scenario target returns nothing; a set target name is returned alone without checking the
   * server; otherwise it returns the sorted keys of the project map.
   */
  public String[] getProjectNames() {
    if (_targetType == TARGET_SCENARIO) {
      return new String[0];
    }
    if (_targetName != null) {
      return new String[] { _targetName };
    }
    if (_projectMap == null) {
      refreshProjects();
    }
    String[] ret = new String[_projectMap.size()];
    Iterator it = _projectMap.keySet().iterator();
    int idx = 0;
    while (it.hasNext()) {
      ret[idx++] = (String) it.next();
    }
    return ret;
  }

  /**
   * Returns null for a project not in the map; flow names are loaded per project the first time
   * they are asked for.
   */
  public String[] getFlowNames(String project) {
    if (_projectMap == null) {
      refreshProjects();
    }
    ProjectInfo info = (ProjectInfo) _projectMap.get(project);
    if (info == null) {
      return null;
    }
    // If the fetch fails the names stay null, so the next call tries again.
    if (info.getFlowNames() == null) {
      refreshFlows(info);
    }
    return info.getFlowNames();
  }

  public String getProjectFileName(String project) {
    if (_projectMap == null) {
      refreshProjects();
    }
    ProjectInfo info = (ProjectInfo) _projectMap.get(project);
    if (info == null) {
      return null;
    }
    return info.getFilename();
  }

  public String[] getScenarioNames() {
    return new String[0];
  }

  public String[] getProjectFilenames() {
    return null;
  }

  public String[] getFlowNamesByFilename(String filename) {
    return null;
  }

  /**
   * Replaces the map before fetching, so a failed call leaves it empty or partial, not null.
   */
  public void refreshProjects() {
    _projectMap = new TreeMap();
    FlowAdminClient client = new FlowAdminClient(_client);
    try {
      ProjectId[] list = client.getProjectList();
      for (int i = 0; i < list.length; i++) {
        ProjectId id = list[i];
        _projectMap.put(id.getName(), new ProjectInfo(id));
      }
    } catch (AsteriaClientException e) {
      processException(e);
    }
  }

  public int getTriggerCount() {
    if (_triggerList == null) {
      refreshTriggers();
    }
    return _triggerList.size();
  }

  /**
   * Indexes into the sorted list; an index out of range throws IndexOutOfBoundsException.
   */
  public Trigger getTrigger(int idx) {
    if (_triggerList == null) {
      refreshTriggers();
    }
    return (Trigger) _triggerList.get(idx);
  }

  /**
   * Linear search by name; returns null when no trigger matches, and a null name throws
   * NullPointerException once the list is non-empty.
   */
  public Trigger getTrigger(String name) {
    if (_triggerList == null) {
      refreshTriggers();
    }

    for (int i = 0; i < _triggerList.size(); i++) {
      Trigger t = (Trigger) _triggerList.get(i);
      if (name.equals(t.getName())) {
        return t;
      }
    }

    return null;
  }

  /**
   * The list is rebuilt and sorted with this comparator, so index-based access follows
   * trigger-type order.
   */
  public void refreshTriggers() {
    _triggerList = new ArrayList();
    try {
      Trigger[] ts = _client.getTriggerList();
      for (int i = 0; i < ts.length; i++) {
        _triggerList.add(ts[i]);
      }
      Collections.sort(_triggerList, this);
    } catch (AsteriaClientException e) {
      processException(e);
    }
  }

  public RequestInfo getWorkerInfo(int idx) {
    if (_workerList == null) {
      refreshWorkerList();
    }
    return (RequestInfo) _workerList.get(idx);
  }

  public int getWorkerCount() {
    if (_workerList == null) {
      refreshWorkerList();
    }
    return _workerList.size();
  }

  /**
   * Worker and request lists both hold RequestInfo entries, taken from listWorker and listRequest.
   */
  public void refreshWorkerList() {
    _workerList = new ArrayList();
    try {
      RequestInfo[] ts = _adminClient.listWorker();
      for (int i = 0; i < ts.length; i++) {
        _workerList.add(ts[i]);
      }
    } catch (AsteriaClientException e) {
      processException(e);
    }
  }

  public RequestInfo getRequestInfo(int idx) {
    if (_requestList == null) {
      refreshRequestList();
    }
    return (RequestInfo) _requestList.get(idx);
  }

  public int getRequestCount() {
    if (_requestList == null) {
      refreshRequestList();
    }
    return _requestList.size();
  }

  public void refreshRequestList() {
    _requestList = new ArrayList();
    try {
      RequestInfo[] ts = _adminClient.listRequest();
      for (int i = 0; i < ts.length; i++) {
        _requestList.add(ts[i]);
      }
    } catch (AsteriaClientException e) {
      processException(e);
    }
  }

  public FlowSession getFlowSession(int idx) {
    if (_sessionList == null) {
      refreshSessionList();
    }
    return (FlowSession) _sessionList.get(idx);
  }

  public int getSessionCount() {
    if (_sessionList == null) {
      refreshSessionList();
    }
    return _sessionList.size();
  }

  public void refreshSessionList() {
    _sessionList = new ArrayList();
  }

  /**
   * Runs a resume, suspend or kill call off the caller's thread; errors go to processException, so
   * the caller never learns the outcome.
   */
  private class ControlFlowThread extends Thread {
    private int _command;
    private String _id;

    ControlFlowThread(int command, String id) {
      _command = command;
      _id = id;
    }

    public void run() {
      try {
        // 1: resume, 2: suspend, 3: kill
        if (_command == 1 || _command == 2) {
          RunningStatusRequest request = new RunningStatusRequest(_id);
          // All return flags are off, so the server sends back no variables, properties or stream;
          // only the status change is wanted.
          request.setReturnComponentProperties(false);
          request.setReturnFlowVariables(false);
          request.setReturnProjectVariables(false);
          request.setReturnExternalVariables(false);
          request.setReturnSessionVariables(false);
          request.setReturnStream(false);
          request.setReturnSystemVariables(false);
          if (_command == 1) {
            _execClient.resume(request);
          } else {
            _execClient.suspend(request);
          }
        } else if (_command == 3) {
          _execClient.killFlow(_id, 5);
        }
      } catch (AsteriaClientException e) {
        processException(e);
      }
    }

  }

  /**
   * Returns at once after starting the thread; a command other than 1, 2 or 3 makes the thread do
   * nothing.
   */
  public void controlFlow(int command, String id) {
    Thread thread = new ControlFlowThread(command, id);
    thread.start();
  }

  private void refreshFlows(ProjectInfo info) {
    try {
      String[] names = _client.getFlowNameList(info.getName());
      info.setFlowNames(names);
    } catch (AsteriaClientException e) {
      processException(e);
    }
  }

  private void processException(Exception e) {
    // Do nothing
  }

  // Inner class
  private static class ProjectInfo {
    private ProjectId _id;
    private String[] _flows;

    public ProjectInfo(ProjectId id) {
      _flows = null;
      _id = id;
    }

    public String getName() {
      return _id.getName();
    }

    public String getFilename() {
      return _id.getFileName();
    }

    public String[] getFlowNames() {
      return _flows;
    }

    void setFlowNames(String[] flows) {
      _flows = flows;
    }
  }

  public static final int TARGET_ALL = 1;
  public static final int TARGET_FLOW = 2;
  public static final int TARGET_SCENARIO = 3;

  /**
   * Affects only getProjectNames; a null name with TARGET_ALL or TARGET_FLOW returns every cached
   * project.
   */
  public void setTarget(int type, String name) {
    _targetType = type;
    _targetName = name;
  }

  public boolean registerTrigger(Trigger t) throws IOException {
    return registerTrigger(t, true);
  }

  /**
   * Expects the trigger list to be loaded already; the server call comes first, so if it throws,
   * the list is unchanged and no event fires.
   */
  private boolean registerTrigger(Trigger t, boolean bFire) throws IOException {
    checkProjectFileName(t);
    _client.registerTrigger(t);
    _triggerList.add(t);
    Collections.sort(_triggerList, this);
    if (bFire) {
      fireTriggerEvent(t, null, 1);
    }
    return true;
  }

  public boolean unregisterTrigger(Trigger t) throws IOException {
    return unregisterTrigger(t, true);
  }

  /**
   * Removal from the local list relies on the trigger's equals; the removed event carries the
   * trigger as the old value.
   */
  private boolean unregisterTrigger(Trigger t, boolean bFire) throws IOException {
    _client.unregisterTrigger(t);
    _triggerList.remove(t);
    if (bFire) {
      fireTriggerEvent(t, null, 2);
    }
    return true;
  }

  /**
   * The server returns the stored trigger, which replaces nt; the list drops ot, adds that result
   * and re-sorts, and the event carries both old and new.
   */
  public Trigger updateTrigger(Trigger ot, Trigger nt) throws IOException {
    checkProjectFileName(nt);
    nt = _client.updateTrigger(ot, nt);
    _triggerList.remove(ot);
    _triggerList.add(nt);
    Collections.sort(_triggerList, this);
    fireTriggerEvent(ot, nt, 3);
    return nt;
  }

  /**
   * The local enabled flag and its trigger type's display data change only when the server reports
   * success.
   */
  public boolean pauseTrigger(Trigger t) throws IOException {
    boolean ret = _client.pauseTrigger(t);
    if (ret) {
      t.setEnabled(false);
      TriggerTypeManager.getTriggerType(t).refresh();
    }
    return ret;
  }

  public boolean resumeTrigger(Trigger t) throws IOException {
    boolean ret = _client.resumeTrigger(t);
    if (ret) {
      t.setEnabled(true);
      TriggerTypeManager.getTriggerType(t).refresh();
    }
    return ret;
  }

  public void addTriggerListener(TriggerListener l) {
    _listenerList.add(TriggerListener.class, l);
  }

  public void removeTriggerListener(TriggerListener l) {
    _listenerList.remove(TriggerListener.class, l);
  }

  // id: 1 added, 2 removed, 3 updated
  private void fireTriggerEvent(Trigger ot, Trigger nt, int id) {
    TriggerListener[] ls = _listenerList.getListeners(TriggerListener.class);
    // The event object is built only when at least one trigger listener is registered.
    if (ls.length > 0) {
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
  }

  public void addRefreshListener(RefreshListener l) {
    _listenerList.add(RefreshListener.class, l);
  }

  public void removeRefreshListener(RefreshListener l) {
    _listenerList.remove(RefreshListener.class, l);
  }

  /**
   * All refresh listeners receive the same event object, in the order returned by the listener
   * list.
   */
  private void fireRefreshEvent() {
    RefreshListener[] ls = _listenerList.getListeners(RefreshListener.class);
    if (ls.length > 0) {
      RefreshEvent e = new RefreshEvent(this);
      for (int i = 0; i < ls.length; i++) {
        ls[i].refreshPerformed(e);
      }
    }
  }

  /**
   * Returns null when the server call fails, as well as when the server itself returns null.
   */
  public SchedulerItem getSchedulerItem(String id) {
    try {
      return _client.getSchedulerItem(id);
    } catch (AsteriaClientException e) {
      processException(e);
      return null;
    }
  }

  public boolean pauseSchedule(String id) throws IOException {
    return _client.pauseSchedule(id);
  }

  public boolean resumeSchedule(String id) throws IOException {
    return _client.resumeSchedule(id);
  }

  public ImportResult importTriggers(Document doc, int updateOption, int enableOption) throws IOException {
    return _client.importTriggers(doc, updateOption, enableOption);
  }

  public Document exportTriggers(Trigger[] triggers, int option) throws IOException {
    return _client.exportTriggers(triggers, option);
  }

  // -----------------------------------------------------------------------
  // Util methods
  // -----------------------------------------------------------------------

  private void checkProjectFileName(Trigger t) {
    // Fills in a missing project file name from the cached project map before the trigger is sent;
    // the check is skipped for other related object types and when projects were never loaded.
    if (!(t.getRelatedObject() instanceof TriggerObject)) {
      return;
    }

    if (_projectMap == null) {
      // Omit this check
      return;
    }

    TriggerObject to = (TriggerObject) t.getRelatedObject();

    // Example: project "A" with a null file name gets the file name cached for "A"; a project not
    // in the map keeps its null.
    if (to.getProjectId() != null && to.getProjectId().getFileName() == null) {

      ProjectId id = to.getProjectId();

      ProjectInfo info = (ProjectInfo) _projectMap.get(id.getName());

      if (info != null) {
        id.setFileName(info.getFilename());
      }
    }
  }

  // -----------------------------------------------------------------------
  // Implements Comparator
  // -----------------------------------------------------------------------

  public int compare(Object o1, Object o2) {
    return TriggerTypeManager.compare(o1, o2);
  }

  /**
   * The service counts as available if either FtpService or SFTPService is; a failure caches false
   * until the next refresh().
   */
  public boolean isFtpServiceAvailable() {
    if (_bFtpAvailable == null) {
      try {
        boolean availableFtpService = Boolean.valueOf(_adminClient.isServiceAvailable("FtpService"));
        boolean availableSFTPService = Boolean.valueOf(_adminClient.isServiceAvailable("SFTPService"));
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
      // Checks the role in a separate short session opened with the stored URL, user name and
      // password, so the main client's session is not touched.
      FlowAdminClient client = new FlowAdminClient(new RestCallHandler(_client.getURL()));
      ProxySetting.getDefaultProxySetting().applyTo(client);
      try {
        client.login(_client.getUserName(), _client.getPassword(), 60L);
        User user = client.getLoginUser();
        // A null user counts as not an FTP user.
        _bFtpUser = user != null && user.hasRole(FTP_LOGIN_ROLE);
        client.logout();
      } catch (AsteriaClientException e) {
        e.printStackTrace();
        _bFtpUser = Boolean.FALSE;
      }
    }
    return _bFtpUser;
  }

  @Override
  public VariableList getFlowArguments(String project, String flow) {
    try {
      return _adminClient.getFlowArguments(project, flow);
    } catch (AsteriaClientException e) {
      e.printStackTrace();
    }
    return null;
  }

}
