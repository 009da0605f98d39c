package com.pelvonia.asteria.util.session;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.util.cache.TimerCacheEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 사용자에 대한 Session 
 */
public class Session implements TimerCacheEntry {
	
	private long _lifeTime;
	private String _sessionId;
	private SessionTimeout _timeout = null;
	private long _created = 0;
	/**
	 * Per-session listeners, created on first add, so getListenerList may return null.
	 * SessionManager notifies its own listeners before these.
	 */
	private List<SessionListener> _listenerList = null;
	
    private HashMap<Object,Object> _map = new HashMap<Object,Object>(); 
	
	protected Session(String sessionId, long lifeTime) {
		this(sessionId, lifeTime, null);
	}
	
	/**
	 * Session 생성자 
	 * @param sessionId 임의의 Session ID 
	 * @param lifeTime 유효시간(초) 
	 * @param timeout
	 */
	protected Session(String sessionId, long lifeTime, SessionTimeout timeout) {
		_sessionId = sessionId; 
		_lifeTime = lifeTime;
		_timeout = timeout; 
		// Creation time is in milliseconds while _lifeTime is in seconds. setLifeTime does not
		// change it.
		_created = System.currentTimeMillis();
	}
	
	/**
	 * {@link SessionListener}를 추가한다.
	 * @param l add listener
	 */
	public void addSessionListener(SessionListener l) {
		if ( _listenerList == null )
			_listenerList = new ArrayList<SessionListener>();
		// Duplicates are kept, so a listener added twice is called twice per event.
		_listenerList.add(l);
	}
	
	List<SessionListener> getListenerList() {
		return _listenerList;
	}
	
	/**
	 * Session의 ID 값(받은 값 그대로) 반환 
	 * @return Session의 ID 문자열 
	 */
	public String getSessionId() {
		return _sessionId;
	}

	/**
	 * Long 형의 유효시간(초) 값 반환 
	 * @return Session 의 유효시간(초) long 값 
	 * @see com.pelvonia.asteria.util.cache.TimerCacheEntry#getLifeTime()
	 */
	@Override
	public long getLifeTime() {
		return _lifeTime;
	}
	
	public void setLifeTime(long lifeTime) {
		_lifeTime = lifeTime;
	}

	public long getCreatedTime() {
		return _created;
	}

	/**
	 * Session Timeout 체크 
	 * Timeout 객체의 timeout 메서드를 호출하며 객체 없이 생성한 경우 true 반환 
	 * @return Timeout 여부, 없을 경우 true 반환 
	 * @see com.pelvonia.asteria.util.cache.TimerCacheEntry#timeout()
	 */
	@Override
	public boolean timeout() {
		// Without a SessionTimeout this reports true, the same answer a SessionTimeout gives for a
		// session that should be removed.
		if ( _timeout == null )
			return true;
		return _timeout.timeout(this);
	}
	
	/**
	 * Session 데이터 비우기 
	 */
	public synchronized void clear() {
		// Every StreamDataObject value is released and cleaned before its entry is dropped. Other
		// values are only dropped.
		for ( Object o : _map.values() ) {
			if ( o instanceof StreamDataObject ) {
				StreamDataObject stream = (StreamDataObject)o;
				StreamDataStrategyFB.releaseStream(stream);
				stream.clean();
			}
		}
		_map.clear();
	}
	
	/**
	 * Session에 이름-값 쌍으로 저장된 데이터를 가져오기 
	 * @param key 가져올 값의 이름 
	 * @return 값 객체, 없을 경우 null 반환 
	 */
	public synchronized Object get(Object key) {
		return _map.get(key);
	}
	
	/**
	 * Session에 이름-값 쌍으로 데이터 저장 
	 * @param key 저장할 값의 이름 
	 * @param value 저장할 값 객체
	 */
	public synchronized Object put(Object key, Object value) {
		return _map.put(key, value);
	}
	
	/**
	 * Session에 이름-값 쌍으로 저장된 데이터 삭제
	 * @param key 삭제할 값의 이름 
	 * @return 저장된 값 객체
	 */
	public synchronized Object remove(Object key) {
		return _map.remove(key);
	}
	
	/**
	 * toString, getSessionId()의 반환값과 동일한 값 반환
	 * @return Session의 ID 문자열
	 */
	public String toString() {
		return getSessionId(); 
	}
	
	/**
	 * HashMap 의 keySet 반환 
	 * @return Set
	 */
	public Set<Object> keySet() {
		// This is a live HashMap view, not a copy. Later put, remove and clear calls show up in
		// it.
		return _map.keySet();
	}
	
	/**
	 * HashMap 의 entrySet 반환 
	 * @return Set
	 */
	public Set<Map.Entry<Object,Object>> entrySet() {
		return _map.entrySet();
	}
	
	/**
	 * values()   
	 * @return Collection<Object>
	 */
	public Collection<Object> values() {
		return _map.values();
	}
}
