/*
 * Shared base for the communication layer. It keeps a table from log event to logger, offers
 * logging helpers for each level, and resolves session ids to sessions and users through the
 * singleton SessionManager. The class initializer registers a Logger for EVENT_SESSION, and every
 * helper looks its logger up on each call, so a logger registered later through addLogger takes
 * effect at once. Session lookups fail with CommunicationException after logging code 2203 for an
 * unknown id, or 2202 for a session without a user.
 */
package com.pelvonia.asteria.communication;

import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.log.NullLogger;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.session.AsteriaSession;
import com.pelvonia.asteria.session.SessionManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CommunicationBase {
    /** Log event for session information */
    public static final LogEvent EVENT_SESSION = new LogEvent(CommunicationBase.class.getName());

    /**
     * Mapping of log event and logger.
     */
    private static Map<LogEvent, ILogger> _logMap = new Hashtable<>();
    /**
     * The session checks below also use this logger directly to format and log codes 2202 and
     * 2203, separately from the event table.
     */
    private static Logger log = null;

    static {
        // If the Logger cannot be created, the exception is only printed, log stays null and
        // EVENT_SESSION gets no entry, so the helpers for that event fall back to NullLogger.
        try {
            log = new Logger("com.pelvonia.asteria.Communication", "assession");
            // add session log by default
            addLogger(EVENT_SESSION, log);
        }
        catch (LogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the AACClient of the session manager.
     */
    protected static AACClient getAACClient(){
        return SessionManager.getInstance().getAACClient();
    }

    /**
     * Checks sessionid exists or not.
     * @param sessionid session id
     * @return session
     * @throws CommunicationException if given sessionid is invalid, does not exist in SessionManager.
     * @see SessionManager
     */
    protected static AsteriaSession getLoginSession(String sessionid)
                    throws CommunicationException{
        SessionManager sm = SessionManager.getInstance();
        AsteriaSession session = (AsteriaSession)sm.getSession(sessionid);
        if (session == null) {
            // The message is formatted once for the exception and logged separately, so the caller
            // receives the same text that appears in the log.
            String msg = log.getFormatString(2203, sessionid);
            log.error(2203, sessionid);
            throw new CommunicationException(msg);
        }
        // Each successful lookup goes through resetSession, so every method that validates a
        // session this way also resets it in the manager.
        sm.resetSession(sessionid);
        return session;
    }

    /**
     * Retrieves User of the session.
     * @param sessionid session id
     * @return user of session.
     * @throws CommunicationException if the session is invalid or has no user.
     */
    public static User getLoginUser(String sessionid) throws CommunicationException{
        // Example: an unknown id fails with 2203 inside getLoginSession, before the user check
        // that would give 2202 is reached.
        AsteriaSession session = getLoginSession(sessionid);
        User user = session.getUser();
        if (user == null) {
            String msg = log.getFormatString(2202, sessionid);
            log.error(2202, sessionid);
            throw new CommunicationException(msg);
        }
        return user;
    }

    /**
     * @param sessionid session id
     * @return canonical name of user.
     * @throws CommunicationException if the session is invalid or has no user.
     * @see com.pelvonia.asteria.security.aac.User#getCanonicalName()
     */
    public static String getLoginUserCanonicalName(String sessionid)
                    throws CommunicationException{
        User user = getLoginUser(sessionid);
        return user.getCanonicalName();
    }

    /**
     * Hashtable rejects null keys and values, so a null event or logger throws
     * NullPointerException. Registering an event a second time replaces its logger.
     */
    public static void addLogger(LogEvent event, ILogger log) {
        _logMap.put(event, log);
    }

    protected static ILogger getLogger(LogEvent event) {
        // LogEvent equality goes by its string, so a separately built LogEvent with the same
        // string finds the same logger. Unknown events get NullLogger, so callers never need a
        // null check.
        ILogger log = _logMap.get(event);
        if (log == null) {
            log = NullLogger.getInstance();
        }
        return log;
    }

    /**
     * Every level below has the same six overloads. Each resolves the logger through getLogger on
     * every call and passes its arguments on unchanged.
     */
    public static void info(LogEvent event, String m) {
        getLogger(event).info(m);
    }
    public static void info(LogEvent event, String m, Throwable t) {
        getLogger(event).info(m, t);
    }
    public static void info(LogEvent event, int code) {
        getLogger(event).info(code);
    }
    public static void info(LogEvent event, int code, Throwable t) {
        getLogger(event).info(code, t);
    }
    public static void info(LogEvent event, int code, Object arg) {
        getLogger(event).info(code, arg);
    }
    public static void info(LogEvent event, int code, Object arg, Throwable t) {
        getLogger(event).info(code, arg, t);
    }

    public static void warn(LogEvent event, String m) {
        getLogger(event).warn(m);
    }
    public static void warn(LogEvent event, String m, Throwable t) {
        getLogger(event).warn(m, t);
    }
    public static void warn(LogEvent event, int code) {
        getLogger(event).warn(code);
    }
    public static void warn(LogEvent event, int code, Throwable t) {
        getLogger(event).warn(code, t);
    }
    public static void warn(LogEvent event, int code, Object arg) {
        getLogger(event).warn(code, arg);
    }
    public static void warn(LogEvent event, int code, Object arg, Throwable t) {
        getLogger(event).warn(code, arg, t);
    }

    public static void error(LogEvent event, String m) {
        getLogger(event).error(m);
    }
    public static void error(LogEvent event, String m, Throwable t) {
        getLogger(event).error(m, t);
    }
    public static void error(LogEvent event, int code) {
        getLogger(event).error(code);
    }
    public static void error(LogEvent event, int code, Throwable t) {
        getLogger(event).error(code, t);
    }
    public static void error(LogEvent event, int code, Object arg) {
        getLogger(event).error(code, arg);
    }
    public static void error(LogEvent event, int code, Object arg, Throwable t) {
        getLogger(event).error(code, arg, t);
    }

    public static void fatal(LogEvent event, String m) {
        getLogger(event).fatal(m);
    }
    public static void fatal(LogEvent event, String m, Throwable t) {
        getLogger(event).fatal(m, t);
    }
    public static void fatal(LogEvent event, int code) {
        getLogger(event).fatal(code);
    }
    public static void fatal(LogEvent event, int code, Throwable t) {
        getLogger(event).fatal(code, t);
    }
    public static void fatal(LogEvent event, int code, Object arg) {
        getLogger(event).fatal(code, arg);
    }
    public static void fatal(LogEvent event, int code, Object arg, Throwable t) {
        getLogger(event).fatal(code, arg, t);
    }

    public static void debug(LogEvent event, String m) {
        getLogger(event).debug(m);
    }
    public static void debug(LogEvent event, String m, Throwable t) {
        getLogger(event).debug(m, t);
    }
    public static void debug(LogEvent event, int code) {
        getLogger(event).debug(code);
    }
    public static void debug(LogEvent event, int code, Throwable t) {
        getLogger(event).debug(code, t);
    }
    public static void debug(LogEvent event, int code, Object arg) {
        getLogger(event).debug(code, arg);
    }
    public static void debug(LogEvent event, int code, Object arg, Throwable t) {
        getLogger(event).debug(code, arg, t);
    }

    /**
     * Logs a method call with the login user's canonical name and the given arguments.
     * @param messageCode log message code
     * @param sessionid session id of the caller
     * @param args arguments to be logged
     * @throws CommunicationException if the session is invalid or has no user.
     */
    protected static void methodCallLog(int messageCode, String sessionid, String ... args)
                    throws CommunicationException {
        // The varargs are copied into a List so that they travel as one log argument.
        List<String> logData = new ArrayList<String>();
        for (String arg : args) {
            logData.add(arg);
        }
        // getLoginUserCanonicalName runs before info, so an invalid session or a missing user
        // throws and nothing is logged. Example: args "a" and "b" log Object[]{name, [a, b]}.
        info(EVENT_SESSION, messageCode,
                toObjectList(getLoginUserCanonicalName(sessionid), logData));
    }

    /**
     * logData is typed Object, so the list is added as a single second element rather than spread
     * into the array.
     */
    private static Object[] toObjectList(String canonicalName, Object logData) {
        List<Object> response = new ArrayList<Object>();
        response.add(canonicalName);
        response.add(logData);
        return response.toArray();
    }
}
