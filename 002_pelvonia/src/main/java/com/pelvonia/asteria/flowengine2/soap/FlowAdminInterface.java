/*
 * Static entry points for administering the flow engine, keyed by a session id: nearly every call
 * first resolves the login session, then delegates to engine-wide managers such as AAC, the
 * project cache, the connection pool, the jar manager, running status, the protocol accepters and
 * transaction recovery. A name-keyed command table is filled by the static block and by
 * addCommand. executeCommand reads that table and returns the CommandResponse as Java-serialized
 * bytes, and the nested Help command reads the same table. prepareDownloadJar keeps one temporary
 * jar copy per session under a fixed key, and a session listener deletes that copy. execByFtp
 * authenticates through AAC instead of a session, then picks an FTP trigger by directory.
 */
package com.pelvonia.asteria.flowengine2.soap;

import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.aac.UserEvent;
import com.pelvonia.asteria.flowengine2.ashttpd.ContextSettingInterface;
import com.pelvonia.asteria.flowengine2.ashttpd.FlowSocketAccepter;
import com.pelvonia.asteria.flowengine2.ashttpd.ProtocolInfo;
import com.pelvonia.asteria.flowengine2.ashttpd.SSLAccepter;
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
import com.pelvonia.asteria.webservice.WSDLCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlowAdminInterface extends FlowClientInterface {

    private static final String ROLE_ADMIN_COMMAND = "asteria.FlowService.admin";

    /**
     * Shared by executeCommand, addCommand and Help, so any command put here can be run and is
     * listed by help unless it reports itself hidden.
     */
    private static Map _commandMap = new HashMap();
    private static ListCommand _listCommand = new ListCommand();
    private static ServerSubCommand _showCommand = new ServerSubCommand("show");
    private static ServerSubCommand _clearCommand = new ServerSubCommand("clear");
    private static ServerSubCommand _killCommand= new ServerSubCommand("kill");
    private static ServerSubCommand _recoverCommand = new ServerSubCommand("recover");

    static {
        // Built-in entries go in first; the init calls that follow run once, when the class loads,
        // after the table already holds these names.
        _commandMap.put(_listCommand.getName(), _listCommand);
        _commandMap.put(_showCommand.getName(), _showCommand);
        _commandMap.put(_clearCommand.getName(), _clearCommand);
        _commandMap.put(_killCommand.getName(), _killCommand);
		_commandMap.put(_recoverCommand.getName(), _recoverCommand);
        _commandMap.put("help", new Help());
        
        AACCommand.init();
        SessionCommand.init();
        ProjectCommand.init();
        ConnectionCommand.init();
        ServiceCommand.init();
        XACommand.init();
        TransactionCommand.init();
    }

    /**
     * Rejects a name that is already present, but HashMap.put has already stored the new command
     * by the time the IllegalArgumentException is thrown.
     */
    public static void addCommand(Command command) {
        if(_commandMap.put(command.getName(), command) != null)
			throw new IllegalArgumentException();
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
     * Resolving the session happens outside the try, so a CommunicationException from it reaches
     * the caller instead of becoming a failed response.
     */
    public static byte[] executeCommand(String sessionid, String cmd, String[] args) throws CommunicationException, EngineException, IOException {
        debug(EVENT_SESSION, 203, "executeCommand");
        CommandResponse ret = null;
        FlowSession session = getSession(sessionid);
        try {
            ServerCommand command = (ServerCommand) _commandMap.get(cmd);
            // An unknown name raises EngineException 2206, which the catch below turns into a
            // failed CommandResponse, the same as an error from the command itself.
            if(command == null)
                throw new EngineException(2206, cmd);
            ret = command.run(session, cmd, args);
        } catch (EngineException e) {
            ret = new CommandResponse(e.getMessage(), false);
        } catch (CommandException e) {
            ret = new CommandResponse(e.getMessage(), false);
        }
        
        // The response is returned as Java-serialized bytes, so the caller must deserialize it
        // with a compatible CommandResponse class.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(ret);
        return bos.toByteArray();
    }

    public static void clearAAC(String sessionid) throws CommunicationException, EngineException {
        debug(EVENT_SESSION, 203, "clearAAC");
        // The returned session is discarded; the call is made so that a CommunicationException
        // from resolving the id ends the call before the engine state is cleared.
        getSession(sessionid);
        FlowEngine.clearAAC();
    }

    public static void clearProject(String sessionid) throws CommunicationException, EngineException {
        debug(EVENT_SESSION, 203, "clearProject");
        getSession(sessionid);
        // Clears the whole project cache and the entire WSDL cache; the overload below limits the
        // project part to one user but still clears all WSDL entries.
        FlowEngine.getProjectCache().clear();
        WSDLCache.getInstance().clear();
    }

    public static void clearProject(String sessionid, User user) throws CommunicationException, EngineException {
        debug(EVENT_SESSION, 203, "clearProject");
        getSession(sessionid);
        FlowEngine.getProjectCache().clear(user);
        WSDLCache.getInstance().clear();
    }

    public static void clearConnection(String sessionid) throws CommunicationException, EngineException {
        debug(EVENT_SESSION, 203, "clearConnection");
        getSession(sessionid);
        FlowEngine.getConnectionManager().clearPool();
    }

    public static byte[] getProjectList(String sessionid, boolean bAll) throws CommunicationException, IOException, EngineException {
        debug(EVENT_SESSION, 203, "getProjectList");
        FlowSession session = getSession(sessionid);
        ProjectId[] ret = null;
        ProjectManager pm = FlowEngine.getProjectManager();
        // bAll lists every project; otherwise only the projects of the session's own user are
        // listed.
        if(bAll)
            ret = pm.getProjectList();
        else
            ret = pm.getProjectList(session.getUser());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(ret);
        return bos.toByteArray();
    }

    public static String[] getJarList(String sessionid) throws CommunicationException, EngineException{
        debug(EVENT_SESSION, 203, "getJarList");
        
        getSession(sessionid);
        
        JarManager jm = FlowEngine.getJarManager();
        File[] files = jm.getFileList();
        // Only bare file names are returned, in the order the jar manager lists them, with no
        // directory part.
        String[] ret = new String[files.length];
        for(int i = 0; i < files.length; i++)
        	ret[i] = files[i].getName();
        return ret;
    }
    
    public static JarInfo getJarInfo(String sessionid, String filename, Locale locale) throws CommunicationException, EngineException, ProcessorException, IOException{
        debug(EVENT_SESSION, 203, "getJarInfo");
        
        getSession(sessionid);
        
        JarManager jm = FlowEngine.getJarManager();
        File file = jm.getJarFile(filename);
        // A jar name that the manager cannot find yields null here, whereas prepareDownloadJar
        // throws FileNotFoundException for the same case.
        return file == null ? null : new JarInfo(file, locale, "http://www.pelvonia.com/asteria/flowengine/definition");
    }
    
    public static String prepareDownloadJar(String sessionid, String filename) throws CommunicationException, IOException, EngineException{
        debug(EVENT_SESSION, 203, "prepareDownloadJar");
        
        FlowSession session = getSession(sessionid);
        User user = getLoginUser(sessionid);
        JarManager jm = FlowEngine.getJarManager();
        File jar = jm.getJarFile(filename);
        if(jar == null)
        	throw new FileNotFoundException(filename);
        
        // The copy goes into the login user's home directory, named "tmp" plus a generated part
        // plus the jar name; for "a.jar" the result looks like "tmp12345a.jar".
        File temp = File.createTempFile("tmp", jar.getName(), new File(user.getHomeDirectory()));
        FileUtil.copy(jar, temp);
        // deleteOnExit is a fallback for JVM shutdown; normally the session listener or the next
        // download deletes the file first.
        temp.deleteOnExit();

        setTempFile(session, temp);
        // Only the name is returned, so the caller has to address the file relative to the user's
        // home directory.
        return temp.getName();
    }

    public static final String JAR_TEMPFILE_KEY = "##JAR_TEMPFILE##";
    
    /**
     * Keeps at most one temporary jar per session. A previous file under the key is deleted and
     * replaced. The listener is added only when no earlier file was stored, so a session does not
     * collect one listener per download.
     */
    private static void setTempFile(FlowSession session, File temp) {
        File pre = (File) session.remove(JAR_TEMPFILE_KEY);
        if(pre != null)
            pre.delete();
        else
            session.addSessionListener(new DeleteTempFile());
        session.put(JAR_TEMPFILE_KEY, temp);
    }
    
    /**
     * Deletes the session's temporary jar when the session is removed or times out; session
     * creation needs no action.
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
            // Removing the key before deleting means a second callback for the same session finds
            // nothing and does nothing.
            File file = (File) session.remove(JAR_TEMPFILE_KEY);
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        
    }
    
    public static RunningStatus showRequest(String sessionid, String requestId, int timeout, boolean bDeep) throws CommunicationException, ExecuteException, EngineException{
        // Wraps the plain id in a RunningStatusRequest; this overload and the two below end in the
        // five-argument form, with bIgnoreTimeout defaulting to false.
        return showRequest(sessionid, new RunningStatusRequest(requestId), timeout, bDeep);
    }
    
    public static RunningStatus showRequest(String sessionid, String requestId, int timeout, boolean bDeep, boolean bIgnoreTimeout) throws CommunicationException, ExecuteException, EngineException{
        return showRequest(sessionid, new RunningStatusRequest(requestId), timeout, bDeep, bIgnoreTimeout);
    }
    
    public static RunningStatus showRequest(String sessionid, RunningStatusRequest request, int timeout, boolean bDeep) throws CommunicationException, ExecuteException, EngineException{
        return showRequest(sessionid, request, timeout, bDeep, false);
    }
    
    public static RunningStatus showRequest(String sessionid, RunningStatusRequest request, int timeout, boolean bDeep, boolean bIgnoreTimeout) throws CommunicationException, ExecuteException, EngineException{
        debug(EVENT_SESSION, 203, "showRequest");
        getSession(sessionid);
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        // When the engine has no RunningStatusManager, null is returned instead of an exception;
        // showWorker, listWorker and listRequest do the same.
        if(rm == null)
            return null;
        RunningStatus ret = rm.showRequest(request, timeout, bDeep, bIgnoreTimeout);
        return ret;
    }

    public static RunningStatus showWorker(String sessionid, String no, int timeout, boolean bDeep) throws CommunicationException, ExecuteException, EngineException {
        debug(EVENT_SESSION, 203, "showWorker");
        getSession(sessionid);
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return null;
        RunningStatus ret = rm.showWorker(no, timeout, bDeep);
        return ret;
    }

    public static RequestInfo[] listWorker(String sessionid) throws CommunicationException, EngineException {
        debug(EVENT_SESSION, 203, "listWorker");
        getSession(sessionid);
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return null;
        return rm.listWorker();
    }

    public static RequestInfo[] listRequest(String sessionid) throws CommunicationException, EngineException {
        debug(EVENT_SESSION, 203, "listRequest");
        getSession(sessionid);
        RunningStatusManager rm = FlowEngine.getRunningStatusManager();
        if(rm == null)
            return null;
        return rm.listRequest();
    }

    public static ProtocolInfo getProtocolInfo(String sessionid) throws CommunicationException, EngineException {
        debug(EVENT_SESSION, 203, "getProtocolInfo");
        getSession(sessionid);

        // Prefers the plain HTTP accepter's info and asks the SSL accepter under its fixed name
        // only when that is null.
        ProtocolInfo ret = FlowSocketAccepter.getProtocolInfo();
        if(ret == null)
            ret = SSLAccepter.getProtocolInfo("FlowService.FlowService-SSL");
        return ret;
    }

    public static ProtocolInfo getProtocolInfo(String sessionid, String protocol) throws CommunicationException, EngineException {
        debug(EVENT_SESSION, 203, "getProtocolInfo");
        getSession(sessionid);
        // Matching is exact and case-sensitive; any protocol other than "http" or "https", null
        // included, gives null.
        if("http".equals(protocol))
            return FlowSocketAccepter.getProtocolInfo();
        else if("https".equals(protocol))
            return SSLAccepter.getProtocolInfo("FlowService.FlowService-SSL");
        else
            return null;
    }

    public static void notifyChangeUser(String sessionid, User user) throws CommunicationException, EngineException, NetException {
        debug(EVENT_SESSION, 203, "notifyChangeUser");
        getSession(sessionid);
        // The AAC cache is cleared before the change is forwarded, so user data read after the
        // notification is reloaded.
        FlowEngine.clearAAC();
        ContextSettingInterface.notifyChangeUser(sessionid, user);
    }

    public static void notifyChange(String sessionid, String changeStr) throws CommunicationException, EngineException, NetException {
        debug(EVENT_SESSION, 203, "notifyChange: "+changeStr);
        getSession(sessionid);
        // Only the exact string "Holiday" has an effect; any other value is logged and otherwise
        // ignored.
        if("Holiday".equals(changeStr))
        	FlowEngine.clearHolidayMap();
    }

    public static void notifyUserEvent(String sessionid, UserEvent event) throws CommunicationException, EngineException {
        debug(EVENT_SESSION, 203, "notifyUserEvent");
        getSession(sessionid);
        // Only event id 2 acts; any other id returns without changing anything.
        switch(event.getId()) {
            case 2 :
                // reset AAC and drop the user's loaded projects
                FlowEngine.clearAAC();
                // Every project listed for the event's user name is removed from the project
                // manager; a null list removes nothing.
                ProjectId[] pids = FlowEngine.getProjectManager().getProjectList(event.getUserName());
                if(pids != null)
                    for(int i = 0; i < pids.length; i++)
                        FlowEngine.getProjectManager().remove(pids[i]);
				break;
        }
    }

	public static VariableList getFlowArguments(String sessionid, User user, String projectName, String flowName) throws CommunicationException, EngineException{
        debug(EVENT_SESSION, 203, "getFlowArguments");
        FlowSession session = getSession(sessionid);
        // A null user falls back to the session's own user, whose canonical name then forms the
        // ProjectId together with the project name.
        if(user == null)
            user = session.getUser();

        ProjectManager pm = FlowEngine.getProjectManager();
        Project project = pm.getProject(new ProjectId(user.getCanonicalName(), projectName));
        // A missing project, flow or start component each yields an empty VariableList, never
        // null, so callers can treat all three cases the same way.
        if(project == null)
            return new VariableList();
        Flow flow = project.getFlow(flowName);
        if(flow == null)
            return new VariableList();
        StartComponent startComponent = flow.getStartComponent();
        if(startComponent == null)
            return new VariableList();
        return startComponent.getDefinedArgument();
    }

    public static boolean isServiceAvailable(String sessionid, String serviceName) throws CommunicationException {
        debug(EVENT_SESSION, 203, "isServiceAvailable");
        getSession(sessionid);
        // True only when Control reports exactly 2 for the service name; every other status counts
        // as unavailable.
        return Control.status(serviceName) == 2;
    }

    /**
     * Uses no session: the user name and credentials are checked directly against AAC. Returns
     * null when the user has no "ftp" triggers or none matches the file's directory.
     */
    public static String[] execByFtp(String username, String credentials, String relativePath) throws AACException {
        debug(EVENT_SESSION, 203, "execByFtp");
        AACClient aac = getAACClient();
        Password password = new Password(credentials);
        // authenticates the user; throws on failure
        aac.getUser(username, password);

        Trigger[] triggers = FlowEngine.getTriggerManager().getTriggers(username, "ftp");
        if(triggers == null || triggers.length == 0)
            return null;
          
        String dirpath = null;
        String filename = relativePath;
        // Splits at the last slash: "in/sub/a.csv" gives dirpath "in/sub"; a path without a slash
        // leaves dirpath null, meaning the file sits at the trigger root.
        int idx = relativePath.lastIndexOf('/');
        if(idx != -1) {
            dirpath = relativePath.substring(0, idx);
            filename = relativePath.substring(idx + 1);
        }
        
        // On Windows both sides are lowercased, so the directory comparison ignores case there.
        if(dirpath != null && PlatformInfo.isWindows())
            dirpath = dirpath.toLowerCase();

        // exact directory match wins; otherwise the deepest parent that runs with subdirectories
        FTPTrigger target = null; 
        for(int i = 0; i < triggers.length; i++) {
            FTPTrigger ft = (FTPTrigger) triggers[i];
            String dir = ft.getDir();
            if(dir != null && PlatformInfo.isWindows())
                dir = dir.toLowerCase();
            boolean bSub = ft.isRunWithSubDirectory();
            // A "." trigger is taken at once for a file with no directory part. With
            // subdirectories enabled, it becomes the candidate only if nothing has been chosen
            // yet.
            if(".".equals(dir)) {
                if(dirpath == null) {
                    target = ft;
                    break;
                }
                if(bSub && target == null)
                    target = ft;
            }
            else {
                if(dirpath != null) {
                    if(dirpath.equals(dir)) {
                        target = ft;
                        break;
                    }
                    else if(bSub && dirpath.startsWith(dir + '/') && (target == null || target.getDir().length() < dir.length()))
                        target = ft;
                }
            }
        }
        
        if(target == null)
            return null;
            
        // The full relative path, not the split parts, is passed to the executer.
        return FTPTriggerExecuter.execute(target, relativePath);
    }
	
	public static boolean recoverTransaction(String sessionid, String tid) throws IOException, CommunicationException {
		debug(EVENT_SESSION, 203, "recoverTransaction");
		getSession(sessionid);
		RecoveryAction action = FlowEngine.getRecoveryManager().manualExecute(tid);
		// A null action from the recovery manager means nothing was run for this id; it is
		// reported as a CommunicationException carrying message 2055 with the id.
		if(action == null) {
			String msg = CommandInfo.getInstance().getMessage(2055, tid);
			throw new CommunicationException(msg);
		}
		return action.isSucceeded();
	}
		
	public static Map<String, Map<String, Integer>> getExternalLibraryDirInfo(String sessionid) {
		return getExternalJarManager().getExternalLibDirInfo();
	}

	/**
	 * Applies each jar entry to dirName in turn, then returns the manager's full directory info,
	 * not just the changes.
	 */
	public static Map<String, Map<String, Integer>> setExternalLibraryDirInfo(String sessionid, String dirName, Map<String, Integer> jarsInfo) {
		try {
			getSession(sessionid);
		} catch (CommunicationException e) {
			// The method declares no checked exceptions, so a failed session lookup is rethrown as
			// an unchecked SecurityException with the same message.
			throw new SecurityException(e.getMessage());
		}
		ExternalJarManager extlib = getExternalJarManager();
		for(Map.Entry<String, Integer> jar : jarsInfo.entrySet()) {
			extlib.putFileInfo(dirName, jar.getKey(), jar.getValue().intValue());
		}
		return extlib.getExternalLibDirInfo();
	}

	private static ExternalJarManager _extJarManager = null;
	/**
	 * Synchronized so that concurrent first calls still create only one ExternalJarManager, which
	 * every later caller shares.
	 */
	public static synchronized ExternalJarManager getExternalJarManager() {
		if(_extJarManager == null)
			_extJarManager = new ExternalJarManager();
		
		return _extJarManager;
	}

    /**
     * Adapts the generic help command to the server command table; a null required role places no
     * role condition on it.
     */
    private static class Help extends com.pelvonia.asteria.command.Help implements ServerCommand {
        public Help() {
            super("help");
        }

        public String getRequiredRole() {
            return null;
        }

        public CommandResponse run(FlowSession session, String cmd, String[] args) throws CommandException, EngineException {
            // Ignores the session and runs the base help logic with the command name and
            // arguments.
            return run(cmd, args);
        }

        protected CommandResponse getCommandHelp(String name) throws CommandException {
            Command command = (Command) _commandMap.get(name);
            // An unknown name gives a failed response: resource text 113 followed by the name.
            if(command == null)
                return new CommandResponse(getResource(113) + name, false);
            // The help text is three newline-separated parts: the name, the help text and the
            // usage.
            return new CommandResponse(command.getName() + '\n' + command.getHelp() + '\n' + command.getUsage());
        }

        /**
         * Lists the names of non-hidden commands in HashMap iteration order, which follows no
         * defined ordering.
         */
        protected List getCommandList() {
            Iterator it = _commandMap.values().iterator();
            ArrayList list = new ArrayList();
            while(it.hasNext()) {
                Command command = (Command) it.next();
                if(!command.isHidden())
                    list.add(command.getName());
            }
            return list;
        }
    }
}
