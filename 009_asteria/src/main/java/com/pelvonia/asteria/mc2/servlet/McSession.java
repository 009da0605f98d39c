/*
 * Holds one logged-in user's session, parsed from a JSON string with required id, userName and
 * serverName and an optional sidebarStatus that defaults to empty, and derives the user's domain
 * from the slash-separated user name. The timeout and the role cache are static and shared by all
 * sessions: FrontServlet sets the timeout from configuration, and roles are found by user name
 * after putRole stores them.
 */
package com.pelvonia.asteria.mc2.servlet;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class McSession {

    private static int _timeOut = 30;

    private static final String ID = "id";
    private static final String USER_NAME = "userName";
    private static final String SERVER_NAME = "serverName";
    private static final String SIDEBAR_STATUS = "sidebarStatus";

    private String _id;
    private String _userName;
    private String _serverName;
    private String _sidebarStatus = "";

    /**
     * getRole returns null until putRole stores a role under that user name; a later put replaces
     * it.
     */
    private static final Map<String, Role> _roleCache = new ConcurrentHashMap<String, Role>();

    public McSession(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        _id = json.getString(ID);
        _userName = json.getString(USER_NAME);
        _serverName = json.getString(SERVER_NAME);
        if (json.has(SIDEBAR_STATUS)) {
            _sidebarStatus = json.getString(SIDEBAR_STATUS);
        }
    }

    public String getId() {
        return _id;
    }

    public String getUserName() {
        return _userName;
    }

    public Role getRole() {
        return _roleCache.get(_userName);
    }

    public static void putRole(Role role) {
        _roleCache.put(role.getUserName(), role);
    }

    public String getServerName() {
        return _serverName;
    }

    public static int getTimeOut() {
        return _timeOut;
    }

    public static void setTimeOut(int timeOut) {
        _timeOut = timeOut;
    }

    /**
     * "a/b/c" becomes "/a/b/c" and yields "/a/b"; a plain "user" has its only slash at index 0 and
     * yields "/".
     */
    public String getDomain() {
        String userName = _userName;
        if (userName.charAt(0) != '/') {
            userName = "/" + userName;
        }
        int index = userName.lastIndexOf('/');
        if (index > 0) {
            return userName.substring(0, index);
        } else {
            return "/";
        }
    }

    public boolean isRootDomain() {
        return getDomain().equals("/");
    }

    public String getSidebarStatus() {
        return _sidebarStatus;
    }
}
