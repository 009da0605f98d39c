package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.security.aac.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-login session state: user, id, expiry and attributes with optional clean-up handlers. A
 * negative timeout means the session never expires.
 */
public class SessionObject {

    public interface SessionDestroyedHandler {
        void sessionDestroyed(Object obj);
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

    private McUser _user;
    private String _sessionId;
    private long _timeout = -1;
    private long _lastAccess = -1;
    private final Map<String, AttributeHolder> _attributeMap = new HashMap<>();

    /**
     * 생성자
     *
     * @param sessionId
     * @param user
     */
    public SessionObject(String sessionId, User user) {
        this._sessionId = sessionId;
        this._user = new McUser(user);
    }

    /**
     * SessionObject 의 유효성 체크
     *
     * @return true - 유효<br>
     * false - 유효하지 않음
     */
    public boolean isValid() {
        // A new object is invalid until updateLastAccessTime is called, whatever its timeout.
        if (_lastAccess < 0) {
            //lastAccess가 등록되지 않은 경우... 유효하지 않음..
            return false;
        }
        if (_timeout < 0) {
            //timeout없이 등록되는 session인 경우.. 계속 유효한 상태
            return true;
        }

        // The session stays valid up to the exact deadline and expires one millisecond later. For
        // example, lastAccess 1000 with timeout 60000 is valid at 61000 and invalid at 61001. A
        // timeout of 0 expires on the next millisecond.
        if (System.currentTimeMillis() > (_lastAccess + _timeout)) {
            //현재시간이 timeout 이후의 시간보다 크면 무조건 종료
            return false;
        }

        return true;
    }

    /**
     * 마지막 접속 시간을 현재 시간으로 저장한다.
     */
    public void updateLastAccessTime() {
        this._lastAccess = System.currentTimeMillis();
    }

    /**
     * timeout 시간 설정<br>
     * 기본으로 -1(만료 없음) 으로 설정되어있다.
     *
     * @param time timeout(millisec)
     */
    protected void setTimeout(long time) {
        this._timeout = time;
    }

    /**
     * timeout 시간을 가져온다.
     *
     * @return timeout 시간(millisec)
     */
    public long getTimeout() {
        return _timeout;
    }

    /**
     * SessionObject에 저장된 user를 반환한다.
     *
     * @return User
     */
    public McUser getUser() {
        return _user;
    }

    /**
     * lastAccess 값을 가져온다.
     *
     * @return lastAccess값. -1이면.. 등록되지 않은 상태, 그 외는 등록된 milli second 값
     */
    public long lastAccess() {
        return _lastAccess;
    }

    /**
     * SessionId를 반환한다.
     *
     * @return session id
     */
    public String getSessionId() {
        return _sessionId;
    }

    /**
     * 속성값 설정
     *
     * @param key   이름
     * @param value 속성값
     */
    public synchronized void setAttribute(String key, Object value) {
        setAttribute(key, value, null);
    }

    /**
     * 속성값 설정
     *
     * @param key     이름
     * @param value   속성값
     * @param handler 종료처리 헨들러
     */
    public synchronized void setAttribute(String key, Object value, SessionDestroyedHandler handler) {
        // Replacing a key drops the old holder without calling its handler.
        _attributeMap.put(key, new AttributeHolder(value, handler));
    }

    /**
     * 속성값 읽기
     *
     * @param key 속성값 이름
     * @return 속성값
     */
    public synchronized Object getAttribute(String key) {
        AttributeHolder holder = _attributeMap.get(key);
        return holder == null ? null : holder.getValue();
    }

    /**
     * 세션 종료시 속성값 종료처리
     */
    public synchronized void invalidate() {
        // Handlers run only for entries whose value and handler are both non-null. A handler that
        // throws ends the loop and leaves the map uncleared.
        for (AttributeHolder holder : _attributeMap.values()) {
            if (holder == null) {
                continue;
            }
            if (holder.getValue() == null) {
                continue;
            }
            if (holder.getHandler() == null) {
                continue;
            }
            holder.getHandler().sessionDestroyed(holder.getValue());
        }
        _attributeMap.clear();
    }

}
