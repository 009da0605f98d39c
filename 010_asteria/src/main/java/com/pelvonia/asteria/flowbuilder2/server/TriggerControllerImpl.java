/*
 * Adapts a ServerHomeNode and its FlowDeployClient to the monitor and trigger-setting controller
 * interfaces. Trigger changes go to the server first, are then mirrored into the node's local
 * trigger list, and finally reach TriggerListeners. Server facts such as FTP availability,
 * HTTP/HTTPS ports, holidays, connection names, flow names, flow arguments and worker/request
 * lists are fetched on first use and kept in fields. refresh() clears most of these caches and
 * fires a RefreshEvent. Flow resume, suspend and kill each run on their own thread without
 * waiting.
 */
package com.pelvonia.asteria.flowbuilder2.server;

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

/**
 * TriggerController を Client I/F の DeployClient を使って実現した実装です。
 */
public class TriggerControllerImpl implements MonitorController, TriggerSettingController {

	/**
	 * Fallback ports, used when the server returns no protocol info or the query fails;
	 * setupProtocolInfo then also marks that protocol as unsupported.
	 */
	private static final int DEFAULT_HTTP_PORT = 21380;
	private static final int DEFAULT_HTTPS_PORT = 21443;
	private static final String FTP_LOGIN_ROLE = "asteria.FtpService.login";

	private ServerHomeNode _shn;
	private ProjectListProvider _projectListProvider = null;
	private EventListenerList _listenerList = new EventListenerList();
	private ServerInfo _serverInfo = null;
	/**
	 * Tri-state cache: null means the server has not been asked yet; refresh() resets it to null.
	 */
	private Boolean _bFtpAvailable = null;
	private Boolean _bFtpUser = null;
	/**
	 * -1 means the port has not been queried yet; the supported flags below only hold real values
	 * once this leaves -1.
	 */
	private int _httpPort = -1;
	private int _httpsPort = -1;
	private boolean _bHttpSupported = true;
	private boolean _bHttpsSupported = false;
	/**
	 * Stays null when the fetch fails, so the next call queries the server again.
	 */
	private String[] _holidays = null;
	/**
	 * Keyed by connection type; a failed lookup is cached as an empty array and is not retried
	 * until refresh().
	 */
	private Map _connectionMap = new HashMap();
	private Map _flowMap = new HashMap();
	/**
	 * Keyed by project and flow joined with a tab; see getFlowArguments.
	 */
	private Map _argMap = new HashMap();
	/**
	 * These three lists are null until first loaded; refresh() sets them back to null.
	 */
	private List _workerList = null;
	private List _requestList = null;
	private List _sessionList = null;

	/**
	 * 指定された ServerHomeNode を対象にして TriggerControllerImpl を構築します。
	 * 構築と同時にサーバのトリガを初期取得します。
	 */
	public TriggerControllerImpl(ServerHomeNode shn) {
		_shn = shn;
		// Loads the server's triggers up front, so the count and lookup methods reflect the server
		// right after construction.
		_shn.refreshTriggers();
	}

	public boolean isLoggedIn() {
		return _shn.isConnected();
	}

	public FlowDeployClient getClient() {
		return _shn.getClient();
	}

	public int getTriggerCount() {
		// Re-read from the node on every call; a null array counts as zero triggers.
		Trigger[] triggers = _shn.getAllTriggers();
		return triggers == null ? 0 : triggers.length;
	}

	public Trigger getTrigger(int idx) {
		Trigger[] triggers = _shn.getAllTriggers();
		// An index at or past the end returns null instead of throwing.
		if (triggers != null && idx < triggers.length)
			return triggers[idx];
		return null;
	}

	/**
	 * 指定された名前のトリガを取得します。該当するトリガがない場合は null
	 * を返します。
	 */
	public Trigger getTrigger(String name) {
		Trigger[] triggers = _shn.getAllTriggers();
		if (triggers == null)
			return null;
		for (int i = 0; i < triggers.length; i++) {
			// Returns the first trigger whose name matches, or null after a full scan without a
			// match.
			Trigger t = (Trigger)triggers[i];
			if (name.equals(t.getName()))
				return t;
		}
		return null;
	}

	/**
	 * ProjectId に fileName の値がセットされていない場合、プロジェクト名から
	 * fileName 情報を補完します。
	 */
	private void checkProjectFileName(Trigger t) {
		// Only a TriggerObject related object carries a ProjectId, so other triggers are left
		// unchanged.
		if (!(t.getRelatedObject() instanceof TriggerObject))
			return;

		TriggerObject to = (TriggerObject)t.getRelatedObject();
		ProjectId id = to.getProjectId();
		// Fills in only a missing file name, resolving it through the project list provider; a
		// file name already set is kept.
		if (id != null && id.getFileName() == null)
			id.setFileName(getProjectFileName(id.getName()));
	}

	/**
	 * サーバ情報を再取得し、保持している情報をクリアしてリスナに通知します。
	 */
	public void refresh() {
		try {
			// The IOException is swallowed, so the caches below are still cleared and listeners
			// still notified.
			_shn.refresh();
		} catch (IOException e) {
			// 特にエラー通知は不要
		}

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

		// Fired after the caches are cleared, so listeners that re-query get fresh server data.
		fireRefreshEvent();
	}

	/**
	 * 指定されたトリガをサーバに登録します。
	 */
	public boolean registerTrigger(Trigger t) throws IOException {
		return registerTrigger(t, true);
	}

	private boolean registerTrigger(Trigger t, boolean bFire) throws IOException {
		checkProjectFileName(t);
		// The server is updated first; if this throws, the local trigger list is untouched and no
		// event fires.
		getClient().registerTrigger(t);
		_shn.addTrigger(t);
		// The public overload always passes true; false lets a caller skip the notification.
		if (bFire)
			fireTriggerEvent(t, null, 1);
		return true;
	}

	/**
	 * 指定されたトリガをサーバから削除します。
	 */
	public boolean unregisterTrigger(Trigger t) throws IOException {
		return unregisterTrigger(t, true);
	}

	private boolean unregisterTrigger(Trigger t, boolean bFire) throws IOException {
		// As in registration, the local removal happens only after the server call succeeds.
		getClient().unregisterTrigger(t);
		_shn.removeTrigger(t);
		if (bFire)
			fireTriggerEvent(t, null, 2);
		return true;
	}

	/**
	 * トリガを変更します。サーバで更新された新しいトリガを返します。
	 */
	public Trigger updateTrigger(Trigger ot, Trigger nt) throws IOException {
		checkProjectFileName(nt);
		// The server's returned trigger replaces nt, so the local list and the event carry the
		// server's version rather than the caller's object.
		nt = getClient().updateTrigger(ot, nt);
		_shn.removeTrigger(ot);
		_shn.addTrigger(nt);
		fireTriggerEvent(ot, nt, 3);
		return nt;
	}

	public boolean pauseTrigger(Trigger t) throws IOException {
		boolean ret = getClient().pauseTrigger(t);
		// The local enabled flag and the trigger type view change only when the server reports
		// success.
		if (ret) {
			t.setEnabled(false);
			TriggerTypeManager.getTriggerType(t).refresh();
		}
		return ret;
	}

	public boolean resumeTrigger(Trigger t) throws IOException {
		boolean ret = getClient().resumeTrigger(t);
		if (ret) {
			t.setEnabled(true);
			TriggerTypeManager.getTriggerType(t).refresh();
		}
		return ret;
	}

	// id: 1 = 追加, 2 = 削除, 3 = 変更
	private void fireTriggerEvent(Trigger ot, Trigger nt, int id) {
		// Returns only listeners registered under TriggerListener.class; refresh listeners share
		// the same list under another class.
		TriggerListener[] ls = (TriggerListener[]) _listenerList.getListeners(TriggerListener.class);
		if (ls.length > 0) {
			TriggerEvent e = new TriggerEvent(this, ot, nt, id);
			for (int i = 0; i < ls.length; i++) {
				TriggerListener l = ls[i];
				// An id other than 1–3 builds the event but calls no listener method.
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

	public void addTriggerListener(TriggerListener l) {
		_listenerList.add(TriggerListener.class, l);
	}

	public void removeTriggerListener(TriggerListener l) {
		_listenerList.remove(TriggerListener.class, l);
	}

	public ImportResult importTriggers(Document doc, int updateOption, int enableOption) throws IOException {
		return getClient().importTriggers(doc, updateOption, enableOption);
	}

	public Document exportTriggers(Trigger[] triggers, int option) throws IOException {
		return getClient().exportTriggers(triggers, option);
	}

	/**
	 * 現在接続しているサーバで FTP サービスが利用される状態かどうかを判定しま
	 * す。利用可能な場合 true、そうでない場合 false を返します。
	 *
	 * 現在接続しているサーバに対して FlowAdminClient を使って直接問い合わせを
	 * 行います。一度取得した値は次の refresh() メソッド実行まで保持します。
	 */
	public boolean isFtpServiceAvailable() {
		if (_bFtpAvailable == null) {
			try {
				// Asks the server through an admin client that wraps the current deploy client.
				_bFtpAvailable = new FlowAdminClient(getClient()).isServiceAvailable("FtpService");
			} catch (AsteriaClientException e) {
				e.printStackTrace();
				// A failed query is cached as false, so it is not retried until refresh().
				_bFtpAvailable = Boolean.FALSE;
			}
		}
		return _bFtpAvailable.booleanValue();
	}

	/**
	 * 現在のユーザ名とパスワードでログインした時 FTP サービスにログイン可能かど
	 * うかを判定します。判定にあたって、FTP サービスが利用可能になっているかは
	 * 条件になりません。
	 *
	 * 一度取得した値は次の refresh() メソッド実行まで保持します。
	 */
	public boolean isFtpUser() {
		if (_bFtpUser == null) {
			// Uses a separate admin client built from the same URL and proxy setting, logged in
			// with the current user's credentials.
			FlowAdminClient client = new FlowAdminClient(getClient().getURL());
			Application.getInstance().getProxySetting().applyTo(client);
			try {
				client.login(getClient().getUserName(), getClient().getPassword(), 60L);
				User user = client.getLoginUser();
				// True only when a login user is returned and it holds the FTP login role.
				_bFtpUser = user != null && user.hasRole(FTP_LOGIN_ROLE) ? Boolean.TRUE : Boolean.FALSE;
				client.logout();
			} catch (AsteriaClientException e) {
				e.printStackTrace();
				// Any client error, including one during login or logout, caches false.
				_bFtpUser = Boolean.FALSE;
			}
		}
		return _bFtpUser.booleanValue();
	}

	public ServerInfo getServerInfo() {
		// Cached once and not cleared by refresh().
		if (_serverInfo == null)
			_serverInfo = _shn.getServerInfo();
		return _serverInfo;
	}

	public String getServerName() {
		return LoginUtil.getServerNameFromURL(getClient().getURL());
	}

	public int getServerPortHttp() {
		// setupProtocolInfo always stores a port, either real or the default, so each protocol is
		// queried at most once per refresh cycle.
		if (_httpPort == -1)
			setupProtocolInfo("http");
		return _httpPort;
	}

	public int getServerPortHttps() {
		if (_httpsPort == -1)
			setupProtocolInfo("https");
		return _httpsPort;
	}

	public boolean isHttpSupported() {
		if (_httpPort == -1)
			setupProtocolInfo("http");
		return _bHttpSupported;
	}

	public boolean isHttpsSupported() {
		if (_httpsPort == -1)
			setupProtocolInfo("https");
		return _bHttpsSupported;
	}

	/**
	 * 現在接続しているサーバの HTTP または HTTPS 情報を取得して、内部メンバーに保持します。
	 */
	private void setupProtocolInfo(String protocol) {
		// Example: if querying "https" throws, _bHttpsSupported becomes false and _httpsPort
		// becomes 21443.
		boolean bHttp = "http".equals(protocol);
		int port = bHttp ? DEFAULT_HTTP_PORT : DEFAULT_HTTPS_PORT;
		boolean bSupport = false;
		try {
			// 現在接続しているサーバに対して AdminClient で直接問い合わせを行います。
			ProtocolInfo info = new FlowAdminClient(getClient()).getProtocolInfo(protocol);
			// A null info means the protocol is not offered; the default port is kept.
			if (info != null) {
				bSupport = true;
				port = info.getPort();
			}
		} catch (AsteriaClientException e) {
			// 例外が発生した場合は未サポートとして扱います。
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
		// Returns null when the node has no context setting.
		return setting != null ? setting.getContextPath() : null;
	}

	public String getUserName() {
		return getClient().getUserName();
	}

	/**
	 * 接続中サーバのスケジュール設定に登録されている休日リストの名称一覧を返します。
	 * 取得に失敗した場合は null を返します。
	 * 一度取得した値は次の refresh() メソッド実行まで保持します。
	 */
	public String[] getHolidayNames() {
		if (_holidays == null) {
			// A failure leaves _holidays null, so this method returns null and retries on the next
			// call.
			try {
				_holidays = getClient().getSchedulerHolidayNameList();
			} catch (AsteriaClientException e) {
				// 無視します。
			}

		}
		return _holidays;
	}

	/**
	 * 指定された ID のアイテムを取得します。
	 * 取得に失敗した場合は null を返します。
	 */
	public SchedulerItem getSchedulerItem(String id) {
		try {
			// Not cached; any client error yields null.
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
		RefreshListener[] ls = (RefreshListener[]) _listenerList.getListeners(RefreshListener.class);
		if (ls.length > 0) {
			RefreshEvent e = new RefreshEvent(this);
			// Each registered refresh listener receives the same event object.
			for (int i = 0; i < ls.length; i++)
				ls[i].refreshPerformed(e);
		}
	}

	public String[] getConnectionNames(String type) {
		String[] ret = (String[]) _connectionMap.get(type);
		if (ret == null) {
			// Example: if the provider throws IOException for type "X", an empty array is stored
			// under "X" and returned until refresh().
			ConnectionProvider cp = _shn.createConnectionProvider();
			try {
				ret = cp.getConnectionNames(type);
			} catch (IOException e) {	
			}
			if (ret == null)
				ret = new String[0];
			_connectionMap.put(type, ret);
		}
		return ret;
	}

	private ProjectListProvider getProjectListProvider() {
		// Obtained once from the node's project manager; refresh() does not reset it.
		if (_projectListProvider == null)
			_projectListProvider = _shn.getProjectManager().getProjectListProvider();
		return _projectListProvider;
	}

	public String[] getProjectNames() {
		return getProjectListProvider().getProjectNames();
	}

	public String[] getFlowNames(String project) {
		String[] ret = (String[]) _flowMap.get(project);
		if (ret == null) {
			ret = getProjectListProvider().getFlowNames(project);
			// A null result is stored as null, which the check above treats as a miss, so the
			// provider is asked again next time.
			_flowMap.put(project, ret);
		}
		return ret;
	}

	public String getProjectFileName(String project) {
		return getProjectListProvider().getProjectFileName(project);
	}

	public VariableList getFlowArguments(String project, String flow) {
		if (project != null && flow != null) {
			// The tab joins the two names into a single cache key; either argument null returns
			// null without a lookup.
			String key = project + "\t" + flow;
			VariableList ret = (VariableList) _argMap.get(key);
			if (ret == null) {
				ret = getProjectListProvider().getFlowArguments(project, flow);
				_argMap.put(key, ret);
			}
			return ret;
		}
		return null;
	}

	public RequestInfo getWorkerInfo(int idx) {
		if (_workerList == null)
			refreshWorkerList();
		// The index is passed straight to List.get, so it must be below getWorkerCount().
		return (RequestInfo)_workerList.get(idx);
	}

	public int getWorkerCount() {
		if (_workerList == null)
			refreshWorkerList();
		return _workerList.size();
	}

	public void refreshWorkerList() {
		// The list is replaced before the query; if the query fails it stays empty and the count
		// reads 0.
		_workerList = new ArrayList();
		try {
			RequestInfo[] ts = new FlowAdminClient(getClient()).listWorker();
			for (int i = 0; i < ts.length; i++) {
				_workerList.add(ts[i]);
			}
		} catch (AsteriaClientException e) {
		}
	}

	public RequestInfo getRequestInfo(int idx) {
		if (_requestList == null)
			refreshRequestList();
		return (RequestInfo)_requestList.get(idx);
	}

	public int getRequestCount() {
		if (_requestList == null)
			refreshRequestList();
		return _requestList.size();
	}

	public void refreshRequestList() {
		// Same pattern as the worker list: a failed query leaves an empty list.
		_requestList = new ArrayList();
		try {
			RequestInfo[] ts = new FlowAdminClient(getClient()).listRequest();
			for (int i = 0; i < ts.length; i++) {
				_requestList.add(ts[i]);
			}
		} catch (AsteriaClientException e) {
		}
	}

	public FlowSession getFlowSession(int idx) {
		if (_sessionList == null)
			refreshSessionList();
		return (FlowSession)_sessionList.get(idx);
	}

	public int getSessionCount() {
		if (_sessionList == null)
			refreshSessionList();
		return _sessionList.size();
	}

	/**
	 * セッション一覧は取得せず、空のリストとします。
	 */
	public void refreshSessionList() {
		// Because the list is always empty, getSessionCount() returns 0.
		_sessionList = new ArrayList();
	}

	/**
	 * フロー制御を行うスレッドです。
	 */
	private class ControlFlowThread extends Thread {
		/**
		 * Command code as listed above run().
		 */
		private int _command;
		private String _id;

		ControlFlowThread(int command, String id) {
			_command = command;
			_id = id;
		}

		// _command: 1 = 再開, 2 = 一時停止, 3 = 強制終了
		public void run() {
			// Wraps the deploy client as it is when the thread runs.
			FlowExecuteClient client = new FlowExecuteClient(getClient());
			try {
				if (_command == 1 || _command == 2) {
					// Every return option is turned off, so the request only identifies the flow
					// to resume or suspend.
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
				} else if (_command == 3) {
					// Any command other than 1–3 does nothing; client errors are swallowed and not
					// reported to the caller.
					client.killFlow(_id, 5);
				}
			} catch (AsteriaClientException e) {
			}
		}
	}

	/**
	 * 指定されたコマンドを発行して、フローの実行状態を制御します。
	 * 処理は別スレッドで非同期に行うため、フローの制御の完了は待ちません。
	 */
	public void controlFlow(int command, String id) {
		// A new thread per call; the method returns at once, so callers must re-query the status
		// to see the effect.
		Thread thread = new ControlFlowThread(command, id);
		thread.start();
	}
}
