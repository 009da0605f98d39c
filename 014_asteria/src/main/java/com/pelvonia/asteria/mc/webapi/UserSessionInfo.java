/*
 * Holds one logged-in user's name, password, session object and optional flow session id as stored
 * by SessionManager. Only the flow session id can be changed after construction, through
 * setFlowSessionId; the other fields are set once via private setters.
 */
package com.pelvonia.asteria.mc.webapi;

import com.pelvonia.asteria.mc.webapi.servlet.SessionObject;
import com.pelvonia.asteria.security.aac.Password;

public class UserSessionInfo
{
    private String _userName = null;
    private SessionObject _sessionObject = null;
    private Password _password = null;
    private String _flowSessionId = null;
    
    public UserSessionInfo(String userName, Password password, SessionObject sessionObject, String flowSessionId)
    {
        setUserName(userName);
        setPassword(password);
        setSessionObject(sessionObject);
        setFlowSessionId(flowSessionId);
    }
    
    public UserSessionInfo(String userName, Password password, SessionObject sessionObject)
    {
        // Leaves the flow session id null, which SessionManager.removeInfo treats as no flow
        // session to log out.
        this(userName, password, sessionObject, null);
    }
    
    public SessionObject getSessionObject()
    {
        return _sessionObject;
    }
    
    private void setSessionObject(SessionObject sessionObject)
    {
         _sessionObject = sessionObject;
    }
    
    public String getUserName()
    {
        return _userName;
    }
    
    private void setUserName(String userName)
    {
        _userName = userName;
    }
    
    public Password getPassword()
    {
        return _password;
    }
    
    private void setPassword(Password password)
    {
        _password = password;
    }
    
    public String getFlowSessionId()
    {
        return _flowSessionId;
    }
    
    public void setFlowSessionId(String flowSessionId)
    {
        _flowSessionId = flowSessionId;
    }
    
    public void clear()
    {
        // Nulls every field, including the session object that SessionManager.getInfo
        // dereferences, so a cleared instance must no longer be stored there.
        _userName = null;
        _password = null;
        _sessionObject = null;
        _flowSessionId = null;
    }
}
