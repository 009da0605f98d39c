/*
 * Keeps a process-wide map from session id to UserSessionInfo behind a single eagerly created
 * instance. Every lookup goes through getInfo, which drops a session whose session object is no
 * longer valid, so isLogin, updateLastAccess and getFlowSessionId all treat expired sessions as
 * absent. Removing a session logs out its linked flow session when one is recorded, then
 * invalidates the session object. A sweep of all expired sessions runs each time setInfo stores a
 * session.
 */
package com.pelvonia.asteria.mc.webapi;

import com.pelvonia.asteria.mc.webapi.controller.FlowapiController;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionManager
{
    /**
     * Guarded by synchronizing on the map itself, since HashMap is not thread-safe; removeInfo
     * re-enters the same monitor when called from checkAllSessions, which Java's reentrant locks
     * allow.
     */
    private Map<String, UserSessionInfo> _map = new HashMap<String, UserSessionInfo>();
    
    private static SessionManager _instance = new SessionManager();
    
    private SessionManager()
    {
    }
    
    public static SessionManager getInstance()
    {
        return _instance;
    }
    
    public boolean isLogin(String sessionId)
    {
        return getInfo(sessionId) != null;
    }
    
    public UserSessionInfo getInfo(String sessionId)
    {
        UserSessionInfo info;
        synchronized (_map)
        {
            info = _map.get(sessionId);
        }
        
        // The validity check runs after the lock is released; an expired entry is removed and
        // reported as null, so callers of getInfo never receive a timed-out session.
        if (info != null && info.getSessionObject().isValid() == false)
        {
            removeInfo(sessionId); // 타임아웃 되었기 때문에 삭제
            return null;
        }
        return info;
    }
    
    public void updateLastAccess(String sessionId)
    {
        UserSessionInfo info = getInfo(sessionId);
        if (info != null) info.getSessionObject().updateLastAccessTime();
    }
    
    public void setInfo(String sessionId, UserSessionInfo info)
    {
        synchronized (_map)
        {
            _map.put(sessionId, info);
            checkAllSessions(); // TODO 로그인할때만 검사하지 말고, 좀더 자주 검사하도록 개선해야함
        }
    }


    public String getFlowSessionId(String sessionId)
    {
        return getInfo(sessionId) == null ? null : getInfo(sessionId).getFlowSessionId();        
    }
    
    public void updateFlowSessionId(String sessionId, String flowSessionId)
    {
        UserSessionInfo info = _map.get(sessionId);
        info.setFlowSessionId(flowSessionId);
    }
    
    public UserSessionInfo removeInfo(String sessionId)
    {
        synchronized (_map)
        {   
            // Returns null for an unknown or already removed id, so a second call for the same id
            // does nothing and skips the flow logout.
            UserSessionInfo info = _map.remove(sessionId);
            if (info == null) return null;

            if (StringUtil.isEmpty(info.getFlowSessionId()) == false)
            {
                try
                {
                    FlowapiController.logoutHandler(info.getFlowSessionId());
                }
                catch (RestException e)
                {
                    // 로그아웃 실패는 무시하고 세션 정리를 계속한다
                }
            }

            info.getSessionObject().invalidate();
            
            return info;
        }
    }

    private void checkAllSessions()
    {
        synchronized (_map)
        {
            // map을 순회하면서 동시에 아이템을 삭제하면 ConcurrentModificationException 발생하므로 삭제 대상을 따로 모은다
            List<String> timeoutList = new ArrayList<String>();
            
            for (String sessionId : _map.keySet())
            {
                if (_map.get(sessionId).getSessionObject().isValid() == false) timeoutList.add(sessionId);
            }
    
            // 타임아웃된 모든 세션 정보 삭제
            for (String sessionId : timeoutList)
            {
                removeInfo(sessionId);
            }
        }
    }
}
