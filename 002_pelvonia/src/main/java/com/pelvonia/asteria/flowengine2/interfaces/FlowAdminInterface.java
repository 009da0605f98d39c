/*
 * Handles the administrative requests that a client tool sends to the engine. Nearly every entry
 * point first calls getSession, which throws CommunicationException for a bad session id, and then
 * hands the work to a subsystem that FlowEngine exposes: projects, jars, running status, check
 * points, server information or triggers. Named commands live in a static map that the static
 * block fills. executeCommandForResponse looks a command up in that map and runs it, and
 * executeCommand serializes the response into bytes. A jar prepared for download is copied to a
 * temporary file that the session tracks, and a session listener deletes it when the session ends.
 * FTP uploads are matched to a trigger by directory before being executed.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.UserEvent;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSettingInterface;
import com.pelvonia.asteria.flowengine2.ashttpd.FlowSocketAccepter;
import com.pelvonia.asteria.flowengine2.ashttpd.ProtocolInfo;
import com.pelvonia.asteria.flowengine2.ashttpd.SSLAccepter;
import com.pelvonia.asteria.flowengine2.checkpoint.CheckPointManager;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.command.AACCommand;
import com.pelvonia.asteria.flowengine2.command.ConnectionCommand;
import com.pelvonia.asteria.flowengine2.command.ListCommand;
import com.pelvonia.asteria.flowengine2.command.ProjectCommand;
import com.pelvonia.asteria.flowengine2.command.ServerCommand;
import com.pelvonia.asteria.flowengine2.command.ServerSubCommand;
import com.pelvonia.asteria.flowengine2.command.ServiceCommand;
import com.pelvonia.asteria.flowengine2.command.SessionCommand;
import com.pelvonia.asteria.flowengine2.command.TransactionCommand;
import com.pelvonia.asteria.flowengine2.command.XACommand;
import com.pelvonia.asteria.flowengine2.execute.ExecuteException;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.jar.ExternalJarManager;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;
import com.pelvonia.asteria.flowengine2.jar.JarManager;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.server.ServerInformation;
import com.pelvonia.asteria.flowengine2.server.ServerInformationManager;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.transaction.RecoveryAction;
import com.pelvonia.asteria.flowengine2.trigger2.FTPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.ftp.FTPTriggerExecuter;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.monitor.Control;
import com.pelvonia.asteria.net.NetException;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.PlatformInfo;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.session.Session;
import com.pelvonia.asteria.util.session.SessionListener;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.value.VariableList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 클라이언트 툴에서 요청된 커맨드를 처리한다.
 */

public class FlowAdminInterface extends FlowClientInterface {
	
	/** holiday 설정 변경 이벤트 Holiday */
	public static final String NOTIFY_EVENT_HOLIDAY = "Holiday";
	/**
	 * Session key for the single temporary jar copy a session holds; setTempFile writes it and
	 * DeleteTempFile removes it.
	 */
	public static final String JAR_TEMPFILE_KEY = "##JAR_TEMPFILE##";
	
	/**
	 * Shared registry keyed by command name. addCommand and getCommand lock on the class, while
	 * executeCommandForResponse and Help read the map directly.
	 */
	private static Map<String, Command> _commandMap = new HashMap<String, Command>();
	
	/**
	 * The built-in commands are held in fields so that each getter returns the same instance that
	 * the static block registers in the map.
	 */
	private static ListCommand _listCommand = new ListCommand();
	private static ServerSubCommand _showCommand = new ServerSubCommand("show");
	private static ServerSubCommand _clearCommand = new ServerSubCommand("clear");
	private static ServerSubCommand _killCommand = new ServerSubCommand("kill");
	private static ServerSubCommand _recoverCommand = new ServerSubCommand("recover");
	
	static {
		// Each built-in command is registered under its own getName value, so a lookup by name
		// finds these exact instances.
		_commandMap.put(_listCommand.getName(), _listCommand);
		_commandMap.put(_showCommand.getName(), _showCommand);
		_commandMap.put(_clearCommand.getName(), _clearCommand);
		_commandMap.put(_killCommand.getName(), _killCommand);
		_commandMap.put(_recoverCommand.getName(), _recoverCommand);
		
		// Help is registered under "help" and reads the same map to list commands and describe
		// them.
		_commandMap.put("help", new Help());
		
		// Each command family's init runs once, when this class is first initialised, after the
		// built-in entries are already in the map.
		AACCommand.init();
		SessionCommand.init();
		ProjectCommand.init();
		ConnectionCommand.init();
		ServiceCommand.init();
		XACommand.init();
		TransactionCommand.init();
	}
	
	/**
	 * Static initialisers run in textual order, so this null is assigned after the static block;
	 * only getExternalJarManager replaces it, lazily.
	 */
	private static ExternalJarManager _extJarManager = null;

	/*** static method *****************************************************************/
	
	/**
	 * 클라이언트에서 사용할 커맨드를 추가한다.
	 * @param command 클라이언트 커맨드
	 */
	public static synchronized void addCommand(Command command) {
		// Map.put returns the previous value for the key, so registering a name that is already
		// present raises IllegalArgumentException.
		if (_commandMap.put(command.getName(), command) != null)
			throw new IllegalArgumentException();
	}
	
	/**
	 * Returns null when no command is registered under the name.
	 */
	public static synchronized Command getCommand(String name) {
		return _commandMap.get(name);
	}
	
	public static ListCommand getListCommand() {
		return _listCommand;
	}
	
	public static ServerSubCommand getShowCommand() {
		return _showCommand;
	}
	
	public static ServerSubCommand getClearCommand() {
		return _clearCommand;
	}
	
	public static ServerSubCommand getKillCommand() {
		return _killCommand;
	}
	
	public static ServerSubCommand getRecoverCommand() {
		return _recoverCommand;
	}
	
	/**
	 * 엔진에서 지정된 명령을 실행하고 결과를 byte배열로 반환한다.
	 * @param sessionid	세션 아이디
	 * @param cmd 명령 이름
	 * @param args 명령 인자
	 * @return	명령 실행 결과를 직렬화한 바이트 배열
	 * @throws CommunicationException
	 * @throws IOException
	 */
	public static byte[] executeCommand(String sessionid, String cmd, String[] args)
	throws CommunicationException, IOException {
		// Delegates to executeCommandForResponse, then serializes the response with Java object
		// serialization so the client receives it as a byte array.
		debug(EVENT_SESSION, 203, "executeCommand");

		CommandResponse ret = executeCommandForResponse(sessionid, cmd, args);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(ret);
		
		return bos.toByteArray();
	}
	
	/**
	 * 엔진에서 지정된 명령을 실행하고 결과를 CommandResponse로 반환한다.
	 * @param sessionid	세션 아이디
	 * @param cmd 명령 이름
	 * @param args 명령 인자
	 * @return	명령어 실행 결과
	 * @throws CommunicationException
	 */
	public static CommandResponse executeCommandForResponse(String sessionid, String cmd, String[] args)
	throws CommunicationException {
		// The session is validated before the lookup, so an invalid session id raises
		// CommunicationException instead of producing a failed response.
		debug(EVENT_SESSION, 203, "executeCommandForResponse");

		CommandResponse ret = null;
		FlowSession session = getSession(sessionid);

		try {
			// Every map entry must implement ServerCommand for this cast to succeed; the map holds
			// Command values.
			ServerCommand command = (ServerCommand)_commandMap.get(cmd);
			// An unknown name raises EngineException 2206, which the catch below turns into a
			// failed CommandResponse carrying the message.
			if (command == null)
				throw new EngineException(2206, cmd);

			// Command errors are not rethrown: both EngineException and CommandException become a
			// CommandResponse with success false and the exception's message.
			ret = command.run(session, cmd, args);
		} catch (EngineException e) {
			ret = new CommandResponse(e.getMessage(), false);
		} catch (CommandException e) {
			ret = new CommandResponse(e.getMessage(), false);
		}

		return ret;
	}


	/** 
	 * 엔진에서 캐쉬하고 있는 AAC정보를 초기화 한다.
	 * @param sessionid 사용자 인증 정보
	 */
	public static void clearAAC(String sessionid) throws CommunicationException {
		debug(EVENT_SESSION, 203, "clearAAC");
		// Called only to validate the session; the returned session is not used.
		getSession(sessionid);

		FlowEngine.clearAAC();
	}
	
	/** 
	 * 엔진에서 캐쉬하고 있는 프로젝트를 모두 초기화 한다.
	 * @param sessionid 사용자 인증 정보
	 */
	public static void clearProject(String sessionid) throws CommunicationException {
		debug(EVENT_SESSION, 203, "clearProject");
		getSession(sessionid);

		// Clears the whole project cache, for every user; the overload below clears only the given
		// user's entries.
		FlowEngine.getProjectCache().clear();
	}

	/** 
	 * 엔진에서 캐쉬하고 있는 지정 사용자의 프로젝트를 초기화 한다.
	 * @param sessionid 사용자 인증 정보
	 */
	public static void clearProject(String sessionid, User user) throws CommunicationException {
		debug(EVENT_SESSION, 203, "clearProject");
		getSession(sessionid);

		FlowEngine.getProjectCache().clear(user);
	}

	/** 
	 * connection pool을 초기화 한다.
	 * @param sessionid 사용자 인증 정보
	 */
	public static void clearConnection(String sessionid) throws CommunicationException {
		debug(EVENT_SESSION, 203, "clearConnection");
		getSession(sessionid);

		FlowEngine.getConnectionManager().clearPool();
	}

	/**
	 * 엔진에서 현재 로그인한 사용자가 열어볼 수 있는 프로젝트 목록을 
	 * Serialize된 byte배열로 반환한다. bAll 파라미터를 true로 설정하면 
	 * 현재 로그인한 사용자를 무시하고 모든 프로젝트 목록을 반환한다.
	 * @param sessionid	사용자 인증키
	 * @param bAll		true - 모든 프로젝트, false -현재 사용자 프로젝트
	 * @return		프로젝트 목록
	 */
	public static byte[] getProjectList(String sessionid, boolean bAll)
	throws CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "getProjectList");
	
		// Builds the list through getProjectIdList, then serializes the array the same way
		// executeCommand serializes a response.
		ProjectId[] ret = getProjectIdList(sessionid, bAll);
	
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(ret);

		return bos.toByteArray();
	}

	public static ProjectId[] getProjectIdList(String sessionid, boolean bAll) throws CommunicationException {
		debug(EVENT_SESSION, 203, "getProjectIdList");

		FlowSession session = getSession(sessionid);

		ProjectId[] ret = null;

		ProjectManager pm = FlowEngine.getProjectManager();
		// When bAll is true the session's user is ignored and every project is returned; otherwise
		// the list is filtered by that user.
		if (bAll)
			ret = pm.getProjectList();
		else
			ret = pm.getProjectList(session.getUser());

		return ret;
	}

	/**
	 * 모든 JAR 파일 리스트를 반환한다.
	 * @param sessionid 사용자 인증 키
	 * @return	JAR 파일 이름 목록
	 */
	public static String[] getJarList(String sessionid) throws CommunicationException {
		debug(EVENT_SESSION, 203, "getJarList");

		getSession(sessionid);

		JarManager jm = FlowEngine.getJarManager();
		
		// Only file names are returned, without their directories, so the client can use them as
		// keys for getJarInfo and prepareDownloadJar.
		File[] files = jm.getFileList();
		String[] ret = new String[files.length];
		
		for (int i = 0; i < files.length; i++)
			ret[i] = files[i].getName();
		
		return ret;
	}

	/**
	 * JAR 파일을 파싱하여 프로젝트 정보를 전달한다.
	 */
	public static JarInfo getJarInfo(String sessionid, String filename, Locale l)
	throws CommunicationException, ProcessorException, IOException {
		debug(EVENT_SESSION, 203, "getJarInfo");

		getSession(sessionid);

		JarManager jm = FlowEngine.getJarManager();
		File f = jm.getJarFile(filename);

		// Returns null when the jar manager has no file for the name, rather than throwing.
		return (f == null ? null : new JarInfo(f, l, "http://www.pelvonia.com/asteria/flowengine/definition"));
	}


	/**
	 * 지정된 JAR파일을 새로 생성된 임시 화일에 복사한 후 임시 화일 이름을 반환한다.
	 */
	public static String prepareDownloadJar(String sessionid, String filename)
	throws CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "prepareDownloadJar");

		FlowSession session = getSession(sessionid);
		// getSession runs first, so the session is validated before the login user's home
		// directory is used.
		User user = getLoginUser(sessionid);

		JarManager jm = FlowEngine.getJarManager();

		File jar = jm.getJarFile(filename);
		// An unknown jar name raises FileNotFoundException before any temporary file is created.
		if (jar == null)
			throw new FileNotFoundException(filename);

		// The copy is placed in the user's home directory, with prefix "tmp" and the jar's name as
		// suffix. For a.jar the result is tmp, then generated characters, then a.jar. Only the
		// bare name is returned, so the client addresses the file relative to that home directory.
		File temp = File.createTempFile("tmp", jar.getName(), new File(user.getHomeDirectory()));
		FileUtil.copy(jar, temp);
		// This is a fallback for JVM shutdown; normally the file is deleted on session removal or
		// timeout, or when the next download replaces it.
		temp.deleteOnExit();

		setTempFile(session, temp);

		return temp.getName();
	}

	/**
	 * Session listener that deletes the temporary jar copy stored under JAR_TEMPFILE_KEY when the
	 * session is removed or times out; creation needs no action.
	 */
	private static class DeleteTempFile implements SessionListener {
		public void onCreate(Session session) {
		}
		public void onRemove(Session session) {
			doDelete(session);
		}
		public void onTimeout(Session session) {
			doDelete(session);
		}
		private void doDelete(Session session) {
			// The key is removed before the file is deleted, so a second callback for the same
			// session finds nothing and returns. A file that was already deleted is skipped.
			File file = (File)session.remove(JAR_TEMPFILE_KEY);
			if (file == null || !file.exists())
				return;

			file.delete();
		}
	}
	
	private static void setTempFile(FlowSession session, File temp) {
		// A session keeps at most one temporary jar: any earlier copy is deleted before the new
		// one is stored.
		File pre = (File)session.remove(JAR_TEMPFILE_KEY);
		// A listener is added only when no file is stored under the key. Repeated downloads within
		// one session therefore replace the file without stacking listeners.
		if (pre != null)
			pre.delete();
		else
			session.addSessionListener(new DeleteTempFile());

		session.put(JAR_TEMPFILE_KEY, temp);
	}

	/**
	 * 지정된 Request id에 해당하는 RunningStatus를 반환
	 * @param sessionid
	 * @param requestId
	 * @param timeout
	 * @param bDeep
	 * @return 실행 상태
	 */
	public static RunningStatus showRequest(String sessionid, String requestId, int timeout, boolean bDeep)
	throws CommunicationException, ExecuteException {
		// Wraps the string id in a RunningStatusRequest and passes false for bIgnoreTimeout, so
		// the timeout check stays on.
		return showRequest(sessionid, new RunningStatusRequest(requestId), timeout, bDeep, false);
	}
	
	public static RunningStatus showRequest(String sessionid, String requestId, int timeout, boolean bDeep, boolean bIgnoreTimeout)
	throws CommunicationException, ExecuteException {
		return showRequest(sessionid, new RunningStatusRequest(requestId), timeout, bDeep, bIgnoreTimeout);
	}
	
	/**
	 * 지정된 Request id에 해당하는 RunningStatus를 반환
	 * @param sessionid
	 * @param request
	 * @param timeout
	 * @param bDeep
	 * @return 실행 상태
	 */
	public static RunningStatus showRequest(String sessionid, RunningStatusRequest request, int timeout, boolean bDeep)
	throws CommunicationException, ExecuteException {
		// Same as the five-argument form with bIgnoreTimeout false.
		return showRequest(sessionid, request, timeout, bDeep, false);
	}

	/**
	 * 지정된 Request id에 해당하는 RunningStatus를 반환
	 * @param sessionid 사용자 인증 키
	 * @param request Application에서 실행한 실행 request id
	 * @param timeout 타임아웃 값
	 * @param bDeep
	 * @param bIgnoreTimeout 해당 요청을 실행중인 워커가 중간에 멈춰있는 경우 timeout 확인을 생략할 것인지 여부
	 * @return 실행 상태
	 * @throws CommunicationException
	 * @throws ExecuteException
	 */
	public static RunningStatus showRequest(String sessionid, RunningStatusRequest request, int timeout, boolean bDeep, boolean bIgnoreTimeout)
	throws CommunicationException, ExecuteException {
		debug(EVENT_SESSION, 203, "showRequest");

		getSession(sessionid);

		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		// Returns null when the engine has no running status manager, so callers must handle null
		// as well as an unknown request.
		if (rm == null)
			return null;
		
		RunningStatus rs = rm.showRequest(request, timeout, bDeep, bIgnoreTimeout);
		// Before the status is returned, its result stream is converted to the default strategy,
		// passing whether the status has a breakable context.
		if (rs != null)
			rs.convertResultStreamToDefaultStrategy(rs.hasBreakableContext());
		return rs;
	}

	/**
	 * 지정된 Worker id에 해당하는 RunningStatus를 반환
	 * @param sessionid 사용자 인증 키
	 * @param no Request를 실행중인 Worker에 지정된 번호
	 * @param timeout 타임아웃 값
	 * @param bDeep
	 * @return 실행상태
	 * @throws CommunicationException
	 */
	public static RunningStatus showWorker(String sessionid, String no, int timeout, boolean bDeep)
	throws CommunicationException, ExecuteException {
		debug(EVENT_SESSION, 203, "showWorker");

		getSession(sessionid);

		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		// Same null handling and result stream conversion as showRequest, but the lookup is by
		// worker number.
		if (rm == null)
			return null;
		
		RunningStatus rs = rm.showWorker(no, timeout, bDeep);
		if (rs != null)
			rs.convertResultStreamToDefaultStrategy(rs.hasBreakableContext());
		return rs;
	}

	/**
	 * 처리중인 모든 Worker의 Job List 반환
	 * @param sessionid
	 * @return Job 목록
	 */
	public static RequestInfo[] listWorker(String sessionid) throws CommunicationException {
		debug(EVENT_SESSION, 203, "listWorker");

		getSession(sessionid);

		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		// A missing running status manager yields null rather than an empty array.
		if (rm == null)
			return null;

		return rm.listWorker();
	}

	/**
	 * 처리중인 모든 Request의 List 반환
	 * @param sessionid
	 * @return Request 목록
	 */
	public static RequestInfo[] listRequest(String sessionid) throws CommunicationException {
		debug(EVENT_SESSION, 203, "listRequest");

		getSession(sessionid);

		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		// As in listWorker, null here means no status manager, not an empty list.
		if (rm == null)
			return null;

		return rm.listRequest();
	}

	/**
	 * 프로토콜 정보를 반환한다. http가 없으면 https 정보를 반환한다.
	 */
	public static ProtocolInfo getProtocolInfo(String sessionid)
	throws CommunicationException {
		debug(EVENT_SESSION, 203, "getProtocolInfo");

		getSession(sessionid);

		// The plain accepter is tried first. Only when it reports no protocol info is the SSL
		// accepter queried under its fixed service name, so https is returned only when http is
		// absent.
		ProtocolInfo ret = FlowSocketAccepter.getProtocolInfo();
		if (ret == null)
			ret = SSLAccepter.getProtocolInfo("FlowService.FlowService-SSL");

		return ret;
	}

	/**
	 * 지정된 프로토콜의 정보를 반환한다.
	 */
	public static ProtocolInfo getProtocolInfo(String sessionid, String protocol)
	throws CommunicationException {
		debug(EVENT_SESSION, 203, "getProtocolInfo");

		getSession(sessionid);

		// Only the exact lowercase strings "http" and "https" are recognised; any other value,
		// including null, returns null.
		if ("http".equals(protocol)) {
			return FlowSocketAccepter.getProtocolInfo();
		} else if ("https".equals(protocol)) {
			return SSLAccepter.getProtocolInfo("FlowService.FlowService-SSL");
		}
		return null;
	}
	
	/**
	 * 데이터 변경을 알린다.
	 * @param sessionid
	 * @param user
	 * @throws CommunicationException
	 * @throws EngineException
	 */
	public static void notifyChangeUser(String sessionid, User user)
	throws CommunicationException, EngineException, NetException {
		debug(EVENT_SESSION, 203, "notifyChangeUser");

		// The AAC cache is cleared before the change is forwarded, so later lookups reload user
		// data instead of using stale cached entries.
		getSession(sessionid);
		
		// AAC 캐쉬삭제
		FlowEngine.clearAAC();

		ContextSettingInterface.notifyChangeUser(sessionid, user);
	}
	
	/**
	 * 중요 데이터 변경을 알린다.
	 * @param sessionid
	 * @param changeStr
	 * @throws CommunicationException
	 */
	public static void notifyChange(String sessionid, String changeStr)
	throws CommunicationException {
		debug(EVENT_SESSION, 203, "notifyChange: " + changeStr);

		getSession(sessionid);
		
		// Only the holiday event string clears anything, here the holiday map. Any other value is
		// accepted after the session check and ignored.
		if (NOTIFY_EVENT_HOLIDAY.equals(changeStr))
			FlowEngine.clearHolidayMap();
	}

	/**
	 * 사용자 데이터 변경을 알린다.
	 * @param sessionid
	 * @param event
	 * @throws CommunicationException
	 */
	public static void notifyUserEvent(String sessionid, UserEvent event) throws CommunicationException {
		debug(EVENT_SESSION, 203, "notifyUserEvent");

		getSession(sessionid);

		// Only event id 2 triggers work. It clears the AAC cache and removes every project listed
		// under the event's user name from the project manager. Other ids do nothing.
		switch (event.getId()) {
		case 2:
			// AAC 캐쉬삭제
			FlowEngine.clearAAC();
			
			ProjectId[] pids = FlowEngine.getProjectManager().getProjectList(event.getUserName());
			// A null project list is tolerated and skips the removal loop.
			if (pids != null) {
				for (int i = 0; i < pids.length; i++) {
					FlowEngine.getProjectManager().remove(pids[i]);
				}
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * User, ProjectName, FlowName에 대한 Argument 정의 목록을 반환한다.
	 * (Start component에 정의된 Argument 정보가 반환됨)
	 * @param sessionid
	 * @param user
	 * @param projectName
	 * @param flowName
	 * @return VariableList (VariableDefinition)
	 * @throws CommunicationException
	 */
	public static VariableList getFlowArguments(String sessionid, User user, String projectName, String flowName)
	throws CommunicationException {
		debug(EVENT_SESSION, 203, "getFlowArguments");
		
		FlowSession session = getSession(sessionid);

		// A null user falls back to the session's user, so callers can omit the owner to query
		// their own flows.
		if (user == null) {
			user = session.getUser();
		}
			
		ProjectManager pm = FlowEngine.getProjectManager();
		// The project is addressed by the owner's canonical name plus the project name.
		Project project = pm.getProject(new ProjectId(user.getCanonicalName(), projectName));
		// A missing project, flow or start component each yields an empty VariableList, so this
		// method never returns null for those cases.
		if (project == null) {
			return new VariableList();
		}
		
		Flow flow = project.getFlow(flowName);
		if (flow == null) {
			return new VariableList();
		}
		
		StartComponent startComponent = flow.getStartComponent();
		if (startComponent == null) {
			return new VariableList();
		}

		return startComponent.getDefinedArgument();
	}
	
	/**
	 * 지정서비스가 available한 상태인지 반환한다.
	 * @param sessionid
	 * @param serviceName
	 * @return available 여부
	 * @throws CommunicationException
	 */
	public static boolean isServiceAvailable(String sessionid, String serviceName)
		throws CommunicationException
	{
		debug(EVENT_SESSION, 203, "isServiceAvailable");

		getSession(sessionid);

		// True only when Control.status returns exactly 2 for the service name; every other status
		// counts as unavailable.
		return (Control.status(serviceName) == 2);
	}
	
	/**
	 * ftp에 의한 요청을 실행한다.
	 * @param username 사용자 이름
	 * @param credentials 사용자 패스워드
	 * @param relativePath ftp에의해 업로드된 파일의 전체 경로(user root 기준)
	 */
	public static String[] execByFtp(String username, String credentials, String relativePath)
	throws AACException {
		debug(EVENT_SESSION, 203, "execByFtp");
		
		// No session id is involved; the caller is authenticated by user name and password through
		// the AAC client.
		AACClient aac = getAACClient();
		Password password = new Password(credentials);
		// The returned user is not kept. The call serves as the credential check, and the
		// AACException it declares propagates to the caller.
		aac.getUser(username, password);

		Trigger[] triggers = FlowEngine.getTriggerManager().getTriggers(username, "ftp");
		// Returns null when the user has no ftp triggers at all.
		if (triggers == null || triggers.length == 0)
			return null; // Trigger가 등록되지 않음.

		// 1. 현재 dir에 일치하거나 유의미한 ftp trigger 찾기
		String dirpath = null;
		// The directory is the part of the path before the last '/'. "in/data/a.csv" gives
		// "in/data", while "a.csv" has no '/' and leaves dirpath null, meaning the user root.
		int idx = relativePath.lastIndexOf('/');
		if (idx != -1)
			dirpath = relativePath.substring(0, idx);

		// On Windows both the upload directory and each trigger directory are lower-cased, so the
		// comparison ignores case there.
		if (dirpath != null && PlatformInfo.isWindows())
			dirpath = dirpath.toLowerCase();

		FTPTrigger target = null;
		for (int i = 0; i < triggers.length; i++) {
			// The cast relies on every trigger returned for type "ftp" being an FTPTrigger.
			FTPTrigger ft = (FTPTrigger)triggers[i];
			
			String dir = ft.getDir();
			if (dir != null && PlatformInfo.isWindows())
				dir = dir.toLowerCase();

			boolean bSub = ft.isRunWithSubDirectory();
			
			// A trigger whose directory is "." stands for the user root. It wins at once for a
			// root upload. For deeper uploads it becomes a fallback only if its subdirectory flag
			// is set and nothing matched earlier in the loop.
			if (".".equals(dir)) {
				if (dirpath == null) {
					// user root case
					target = ft;
					break;
				}
				if (bSub && target == null)
					target = ft;
			} else if (dirpath != null) {
				// An exact directory match ends the search immediately, taking priority over any
				// subdirectory candidate.
				if (dirpath.equals(dir)) {
					// target directory matched
					target = ft;
					break;
				}
				// The "/" appended to dir stops "in" from matching "input/x". Among subdirectory
				// candidates the longest directory wins. For the upload "in/data/x/a.csv" with
				// triggers "in" and "in/data", both match and "in/data" is kept. A "." fallback,
				// whose directory has length 1, is also replaced.
				if (bSub && dirpath.startsWith(dir + "/")) {
					if (target == null || target.getDir().length() < dir.length())
						target = ft;
				}
			}
		}

		// Returns null when no trigger covers the upload's directory; otherwise the selected
		// trigger is executed with the full relative path.
		if (target == null)
			return null; // 일치하는 Trigger가 없음.

		return FTPTriggerExecuter.execute(target, relativePath);
	}

	public static boolean recoverTransaction(String sessionid, String tid)
	throws IOException, CommunicationException {
		debug(EVENT_SESSION, 203, "recoverTransaction");
		
		getSession(sessionid);
		
		// A null action means the recovery manager did not run anything for this id. That case
		// becomes a CommunicationException whose message is built from message 2055 and the
		// transaction id.
		RecoveryAction a = FlowEngine.getRecoveryManager().manualExecute(tid);
		if (a == null) {
			String msg = CommandInfo.getInstance().getMessage(
					2055, tid);
			throw new CommunicationException(msg);
		}
		
		return a.isSucceeded();
	}

	public static Map<String, Map<String, Integer>> getExternalLibraryDirInfo(String sessionid){
		// checkSession is used because these methods declare no checked exceptions; a bad session
		// surfaces as SecurityException instead.
		checkSession(sessionid);
		return getExternalJarManager().getExternalLibDirInfo();
	}
	
	public static Map<String, Map<String, Integer>> setExternalLibraryDirInfo(String sessionid, String dirName, Map<String, Integer> jarsInfo){
		checkSession(sessionid);
		ExternalJarManager extlib = getExternalJarManager();
		// Each jar entry is stored under dirName. The full directory info is returned after the
		// update, and an empty map simply returns the current state.
		for(Map.Entry<String, Integer> jar : jarsInfo.entrySet()){
			extlib.putFileInfo(dirName, jar.getKey(), jar.getValue());
		}
		return extlib.getExternalLibDirInfo();
	}

	private static void checkSession(String sessionid) {
		try {
			getSession(sessionid);
		} catch (CommunicationException e) {
			// Rethrows the session failure as an unchecked SecurityException, keeping the original
			// message.
			throw new SecurityException(e.getMessage());
		}
	}
	
	public static CheckPointInfo[] listRequestWithCheckPoint(String sessionid, String yyyyMMdd, String requestId, String serverId
			, String ownerDomain, String ownerName, String project, String flow, String checkPointStatus, String requestStatus, String sortKey, int start, int size)
	throws CommunicationException, ConnectionException, SQLException, IOException {
		debug(EVENT_SESSION, 203, "listRequestWithCheckPoint");

		getSession(sessionid);

		CheckPointManager manager = FlowEngine.getCheckPointManager();
		List<CheckPointInfo> infos = new ArrayList<CheckPointInfo>();
		// Filters and sorts by the given keys, with start and size passed to the manager for
		// paging, then returns the list as an array.
		infos = manager.getCheckPointInfo(yyyyMMdd, requestId, serverId, ownerDomain, ownerName, project, flow, checkPointStatus, requestStatus, sortKey, start, size);
		
		return infos.toArray(new CheckPointInfo[infos.size()]);
	}

	public static int countRequestWithCheckPoint(String sessionid, String yyyyMMdd, String requestId, String serverId
			, String ownerDomain, String ownerName, String project, String flow, String checkPointStatus, String requestStatus)
	throws CommunicationException, ConnectionException, SQLException, IOException {
		debug(EVENT_SESSION, 203, "countRequestWithCheckPoint");

		getSession(sessionid);

		CheckPointManager manager = FlowEngine.getCheckPointManager();
		// Takes the same filters as listRequestWithCheckPoint, without sort and paging, so the
		// total count can drive paging there.
		return manager.getCheckPointCount(yyyyMMdd, requestId, serverId, ownerDomain, ownerName, project, flow, checkPointStatus, requestStatus);
	}

	public static boolean useCheckPoint(String sessionid) throws CommunicationException {
		debug(EVENT_SESSION, 203, "useCheckPoint");

		getSession(sessionid);

		CheckPointManager manager = FlowEngine.getCheckPointManager();
		return manager.useCheckPoint();
	}

	public static boolean isCheckPointAvailable(String sessionid)
	throws CommunicationException {
		debug(EVENT_SESSION, 203, "isCheckPointAvailable");

		getSession(sessionid);

		CheckPointManager manager = FlowEngine.getCheckPointManager();
		return manager.isAvailable();
	}

	public static String[] getCheckPointTableList(String sessionid)
	throws CommunicationException {
		debug(EVENT_SESSION, 203, "getCheckPointTableList");

		getSession(sessionid);

		CheckPointManager manager = FlowEngine.getCheckPointManager();
		// Passes true to the manager's table name lookup.
		return manager.getTableNameList(true);
	}

	public static void deleteRequest(String sessionid, String yyyyMMdd, String requestid)
	throws ConnectionException, SQLException, CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "deleteRequest");

		getSession(sessionid);

		CheckPointManager manager = FlowEngine.getCheckPointManager();
		manager.delete(yyyyMMdd, requestid);
	}

	public static void repairRequest(String sessionid, String yyyyMMdd, String requestid)
	throws ConnectionException, SQLException, CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "repairRequest");

		getSession(sessionid);

		CheckPointManager manager = FlowEngine.getCheckPointManager();
		manager.repair(yyyyMMdd, requestid);
	}

	public static void purgeRequest(String sessionid, String daysBefore)
	throws NumberFormatException, ConnectionException, SQLException, IOException {
		debug(EVENT_SESSION, 203, "purgeRequest");

		CheckPointManager manager = FlowEngine.getCheckPointManager();
		// daysBefore arrives as a string. A non-numeric value raises NumberFormatException before
		// the manager is called.
		manager.purge(Long.parseLong(daysBefore));
	}

	public static List<ServerInformation> getServerInfoList(String sessionid)
	throws CommunicationException, ConnectionException, SQLException, IOException {
		debug(EVENT_SESSION, 203, "getServerInfoList");

		getSession(sessionid);

		ServerInformationManager manager = FlowEngine.getServerInformationManager();
		return manager.getServerInformationList();
	}

	public static ServerInformation getServerInfo(String sessionid)
	throws CommunicationException, ConnectionException, SQLException {
		debug(EVENT_SESSION, 203, "getServerInfo");

		getSession(sessionid);

		ServerInformationManager manager = FlowEngine.getServerInformationManager();
		return manager.getMyServerInformation();
	}

	public static boolean updateMyServerName(String sessionid, String serverName)
	throws CommunicationException, ConnectionException, FileNotFoundException, SQLException, IOException {
		debug(EVENT_SESSION, 203, "updateMyServerName");

		getSession(sessionid);

		ServerInformationManager manager = FlowEngine.getServerInformationManager();
		// Returns the manager's success flag for the rename of this server.
		return manager.updateMyServerName(serverName);
	}

	public static void deleteServer(String sessionid, String serverId, boolean forever)
	throws CommunicationException, ConnectionException, SQLException, IOException {
		debug(EVENT_SESSION, 203, "deleteServer");

		getSession(sessionid);

		ServerInformationManager manager = FlowEngine.getServerInformationManager();
		// The forever flag is passed through to the manager.
		manager.deleteServer(serverId, forever);
	}

	/**
	* Help 커맨드는 클라이언트 커맨드들의 정보를 보기 위한 커맨드이다.<p>
	*/
	private static class Help extends com.pelvonia.asteria.command.Help implements ServerCommand { 

		/**
		 * Registered in the static block under the name "help".
		 */
		public Help() {
			super("help");
		}

		/**
		 * Returning null means no role is required to run help.
		 */
		public String getRequiredRole() {
			// 아무 role도 필요로 하지 않는다.
			return null;
		}

		public CommandResponse run(FlowSession session, String cmd, String[] args)
		throws CommandException, EngineException {
			// Ignores the session and delegates to the base class's run.
			return run(cmd, args);
		}

		/**
		 * An unknown name yields a failed response made of message resource 113 followed by the
		 * name. A known command yields its name, help and usage, each on its own line.
		 */
		protected CommandResponse getCommandHelp(String name) throws CommandException {
			Command command = _commandMap.get(name);

			if (command == null) {
				return new CommandResponse(getResource(113) + name, false);
			} else {
				return new CommandResponse(command.getName() + "\n" + command.getHelp() + "\n" + command.getUsage());
			}
		}
		
		/**
		 * Hidden commands are left out. The order follows the HashMap's iteration order, so the
		 * listing is unordered.
		 */
		protected List<String> getCommandList() {
			Iterator<Command> it = _commandMap.values().iterator();
			ArrayList<String> list = new ArrayList<String>();
			
			while (it.hasNext()) {
				Command command = it.next();
				if (command.isHidden()) {
					continue;
				}
				list.add(command.getName());
			}
			
			return (List<String>)list;
		}

	}
	
	/**
	 * Synchronized lazy creation, so both external library methods share one ExternalJarManager
	 * instance.
	 */
	public static synchronized ExternalJarManager getExternalJarManager(){
		if (_extJarManager == null){
			_extJarManager = new ExternalJarManager();
		}
		return _extJarManager;
	}
	
	
	
}
