/*
 * Handles session login and logout for remote clients. Credentials are checked through the session
 * manager's AAC client, a session carrying the resulting user is created, and its id is returned
 * for later calls. The four-argument login first compares the leading four digits of the client
 * and server version numbers and refuses any mismatch. Other entry points end, release or probe
 * sessions, or return license and version data once getLoginSession has accepted the caller's
 * session id.
 */
package com.pelvonia.asteria.communication;

import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.session.AsteriaSession;
import com.pelvonia.asteria.session.SessionManager;
import com.pelvonia.asteria.version.ProductInfo;

import java.util.Objects;

public class Authorization extends CommunicationBase {
    /**
     * This is an alias of EVENT_SESSION, so authentication records land in the same log as session
     * records.
     */
    private static final LogEvent EVENT_AUTH = CommunicationBase.EVENT_SESSION;
    /**
     * The deprecated login passes this as the version. Its first four characters are not digits,
     * so version parsing fails and the NumberFormatException branch lets the login continue with
     * warning 1001.
     */
    private static final String OLD_VERSION_LOGIN = "OLD_VERSION_LOGIN";

    /**
     * Prefixes for the mismatch message: "+" means the client is newer, "-" means it is older, and
     * the empty VERSION_EQUAL means the versions match.
     */
    private static final String VERSION_NEW = "+";

    private static final String VERSION_OLD = "-";

    private static final String VERSION_EQUAL = "";

    /**
     * Only checks the credentials: the user returned by getUser is discarded and no session is
     * created. The result is therefore either true or an AACException.
     */
    public static boolean authenticate(String username, String credentials)
                throws AACException {
        debug(EVENT_SESSION, 203, "authenticate");
        AACClient aac = getAACClient();
        Password password = new Password(credentials);
        aac.getUser(username, password);
        return true;
    }

    /**
     * @deprecated Deprecated method. Need passing client version as 4th parameter.
     */
    @Deprecated
    public static String login(
                String username, String credentials, long lifetime)
                    throws AACException {
		return login (username, credentials, lifetime, OLD_VERSION_LOGIN);
	}
    public static String login(
                String username, String credentials, long lifetime, String version)
                    throws AACException {
        debug(EVENT_SESSION, 203, "login");
        // check client version
        try {
        	String versionValidationResult = validateClientVersion(version);
        	// validateClientVersion returns one of the three constants themselves, so this
        	// identity check picks out a match. Example: a server version starting 2105 and a
        	// client version starting 2104 give "-", and the message begins "-Version mismatch".
        	if (versionValidationResult != VERSION_EQUAL){
	        	String msg = String.format(
	                        "%sVersion mismatch: [server: %s, client: %s]",
	                        versionValidationResult,
	                        ProductInfo.getVersion(),
	                        version);
	            	error (EVENT_AUTH, 2208, new Object[]{username, ProductInfo.getVersion(),version});
	                throw new AACException(new CommunicationException(msg));
        	}

        } catch (NumberFormatException nex) {
        	// A non-numeric version is accepted only from the deprecated login. Any other caller's
        	// non-numeric version is rethrown wrapped in an AACException.
        	if (!Objects.equals(OLD_VERSION_LOGIN, version)) {
        		throw new AACException(nex);
        	}else{
        		warn (EVENT_AUTH, 1001);
        	}
        }

        AACClient aac = getAACClient();
        Password password = new Password(credentials);
        try {
            User user = aac.getUser(username, password);

            SessionManager sm = SessionManager.getInstance();
            // The session is created only after getUser succeeds, so a failed credential check
            // leaves no session behind.
            AsteriaSession session = (AsteriaSession)sm.createSession(lifetime);
            session.setUser(user);
            info(EVENT_AUTH, 201,
                    new Object[]{ username, session});
            return session.getSessionId();
        }
        catch (AACException e) {
            // The failure is logged at error and debug level and then rethrown unchanged.
            error(EVENT_AUTH, 2201,
                    new Object[]{ username, e.getMessage()});
            debug(EVENT_AUTH, 2201, e);
            throw e;
        }
	}

	private static String validateClientVersion(String version) throws NumberFormatException{
		// compare the leading four digits of the release numbers
		final int serverVersion = Integer.parseInt(ProductInfo.getVersion().substring(0, 4));
		final int clientVersion = Integer.parseInt(version.substring(0, 4));

		if (clientVersion > serverVersion) {
			return VERSION_NEW;
		} else if (clientVersion < serverVersion) {
			return VERSION_OLD;
		}
		return VERSION_EQUAL;
	}

    /**
     * Takes the given user as already checked: neither credentials nor client version are verified
     * before the session is created.
     */
    public static String login(User user, long lifetime){
        debug(EVENT_SESSION, 203, "login");

        SessionManager sm = SessionManager.getInstance();
        AsteriaSession session = (AsteriaSession)sm.createSession(lifetime);
        session.setUser(user);
        info(EVENT_AUTH, 201,
                new Object[]{ user.getCanonicalName(), session});
        return session.getSessionId();
    }
    
    public static boolean reconnect(
                String sessionid, String username, String credentials, long lifetime)
                    throws AACException {
        debug(EVENT_SESSION, 203, "reconnect");
        AACClient aac = getAACClient();
        Password password = new Password(credentials);
        try {
            User user = aac.getUser(username, password);

            SessionManager sm = SessionManager.getInstance();
            // Recreates the session under the caller's existing id rather than a new one, after
            // the same credential check that login makes.
            AsteriaSession session = (AsteriaSession)sm.createSession(sessionid, lifetime);
            session.setUser(user);
            info(EVENT_AUTH, 201,
                    new Object[]{ username, session});
            return true;
        }
        catch (AACException e) {
            error(EVENT_AUTH, 2201,
                    new Object[]{ username, e.getMessage()});
            debug(EVENT_AUTH, 2201, e);
            throw e;
        }
    }

    public static boolean logout(String sessionid) {
        debug(EVENT_SESSION, 203, "logout");
        boolean ret = false;
        SessionManager sm = SessionManager.getInstance();
        // Lookup, logging and removal all run under the manager's lock, so the session cannot
        // change between getSession and removeSession for any code that also locks the manager.
        synchronized (sm) {
            AsteriaSession session = (AsteriaSession)sm.getSession(sessionid);
            if (session != null) {
                User user = session.getUser();
                // A session without a user is logged with an empty name.
                info(EVENT_AUTH, 202,
                        new Object[]{ user == null ? "" : user.getCanonicalName(), sessionid});
                sm.removeSession(sessionid);
            }
            ret = (session != null);
        }
        return ret;
    }

    public static boolean releaseSession(String sessionid) {
        debug(EVENT_SESSION, 203, "releaseSession");
        SessionManager sm = SessionManager.getInstance();
        // Unlike logout, this removes the session without taking the manager's lock and without
        // writing an info record. The result tells whether a session existed.
        AsteriaSession session = (AsteriaSession)sm.removeSession(sessionid);
        return (session != null);
    }

    public static boolean isSessionAlived(String sessionid) {
        debug(EVENT_SESSION, 203, "isSessionAlived");
        SessionManager sm = SessionManager.getInstance();
        // Only looks the session up; unlike getLoginSession, it does not call resetSession.
        return (sm.getSession(sessionid) != null);
    }

    public static LicenseInfo getLicenseInfo(String sessionid)
            throws CommunicationException {
        debug(EVENT_SESSION, 203, "getLicenseInfo");
        // throws if the session is not valid
        getLoginSession(sessionid);
        // ALM.getLicense supplies the feature names that LicenseInfo wraps.
        return new LicenseInfo(ALM.getLicense());
    }
    
    public static String getProductVersion(String sessionid)
            throws CommunicationException {
        debug(EVENT_SESSION, 203, "getProductVersion");
        // throws if the session is not valid
        getLoginSession(sessionid);
        return ProductInfo.getVersion();
    }
}
