package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.security.aac.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Server-side state for one user's session. Attributes may carry a handler that runs when the
 * session is invalidated.
 */
public class SessionObject {
    
    private McUser _user;
    private String _sessionId;
    /**
     * Both start at -1. Timeout is in milliseconds and a negative value means no expiry.
     */
    private long _timeout = -1;
    private long _lastAccess = -1;
    
    private final Map<String, AttributeHolder> _attributeMap = new HashMap<String, AttributeHolder>();
    
    public SessionObject(String sessionId, User user) {
        _sessionId = sessionId;
        _user = new McUser(user);
    }
    
    /**
     * A session that was never accessed is invalid. Example: lastAccess 1000 and timeout 500 stay
     * valid up to 1500 and are invalid from 1501.
     */
    public boolean isValid() {
        if(_lastAccess < 0) return false;
        if(_timeout < 0) return true;
        if(System.currentTimeMillis() > _lastAccess + _timeout) return false;
        return true;
    }
    
    public void updateLastAccessTime() {
        _lastAccess = System.currentTimeMillis();
    }
    
    protected void setTimeout(long time) {
        _timeout = time;
    }
    
    public long getTimeout() {
        return _timeout;
    }
    
    public McUser getUser() {
        return _user;
    }
    
    public long lastAccess() {
        return _lastAccess;
    }
    
    public String getSessionId() {
        return _sessionId;
    }
    
    /**
     * Bind an object to an attribute.
     * 
     * @param key The key that will be used to store the attribute.
     * @param value The object that will be associated with the key.
     */
    public synchronized void setAttribute(String key, Object value) {
        setAttribute(key, value, null);
    }
    
    /**
     * Bind an object to an attribute with a handler on unbinding.
     * 
     * @param key The key that will be used to store the attribute.
     * @param value The object that will be associated with the key.
     * @param handler Event handler to called when session destroy.
     * 
     */
    public synchronized void setAttribute(String key, Object value, SessionDestroyedHandler handler) {
        // Replacing an existing key drops the old holder without calling its handler.
        _attributeMap.put(key, new AttributeHolder(value, handler));
    }
    
    /**
     * Return current value of bound attribute.
     * 
     * @param key The key that has been used to store the attribute.
     * 
     * @return The object that associated with the key, or null if not found.
     */
    public synchronized Object getAttribute(String key) {
        AttributeHolder holder = _attributeMap.get(key);
        return holder == null ? null : holder.getValue();
    }
    
    /**
     * Invalidate this session and unbind any objects bound to it.
     */
    public synchronized void invalidate() {
        // Handlers run only for non-null values that have a handler. They run while this session's
        // lock is held, and then every attribute is removed.
        for(AttributeHolder holder:_attributeMap.values()) {
            if(holder == null) continue;
            if(holder.getValue() == null) continue;
            if(holder.getHandler() == null) continue;
            holder.getHandler().sessionDestroyed(holder.getValue());
        }
        _attributeMap.clear();
    }
    
    static class AttributeHolder {
        private Object _value;
        private SessionDestroyedHandler _handler;
        
        AttributeHolder(Object value, SessionDestroyedHandler handler) {
            _value = value;
            _handler = handler;
        }
        
        Object getValue() {
            return _value;
        }
        
        SessionDestroyedHandler getHandler() {
            return _handler;
        }
    }
    
    public interface SessionDestroyedHandler {
        public void sessionDestroyed(Object value);
    }

}
