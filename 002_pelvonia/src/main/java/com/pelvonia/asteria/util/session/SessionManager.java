package com.pelvonia.asteria.util.session;

import com.pelvonia.asteria.util.cache.TimerCache;
import com.pelvonia.asteria.util.cache.TimerCacheEntry;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.imime.BooleanHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 사용자별 Session Wrapper Class. 
 * Session 데이터를 조회, 추가, 삭제 하거나 Session을 생성, 삭제, 조회 교체 (=리셋) 하는 기능을 제공합니다.  
 * 
 * SessionManager에서 session을 생성 후 TTL이 지나면 자동으로 session을 삭제 됩니다.
 * SessionManager의 TTL은 초단위입니다.
 * 
 * 종료 시 term 메서드를 호출해야 함
 *
 */
public class SessionManager {
	
	private static final int EVENT_CREATE = 1;
	private static final int EVENT_REMOVE = 2;
	private static final int EVENT_TIMEOUT = 3;

	private SessionFactory _factory = null;
	private TimerCache _cache = null;
	/**
	 * In seconds; 1800 is 30 minutes. Used by every overload that takes no lifeTime.
	 */
	private long _defaultLifeTime = 1800;
	private List<SessionListener> _listenerList = null;
	
	/**
	 * 클래스 생성자 내부 TimerCache 는 60초를 기본으로 설정(60초마다 TTL 갱신) 
	 */
	public SessionManager() {
		this(new DefaultSessionFactory(), 60);
	}
	
	/**
	 * 클래스 생성자 내부 TimerCache 는 지정한 시간단위로 TTL 값 갱신 (단위 초)
	 * @param observeTime 시간 간격 (TTL값 갱신 주기), 초 단위    
	 */
	public SessionManager(long observeTime) {
		this(new DefaultSessionFactory(), observeTime);
	}
	
	/**
	 * 클래스 생성자 내부 TimerCache 는 60초간격으로 TTL 값 갱신
	 * @param factory 고유 구현 객체에서 생성한 SessionFactory 객체 
	 */
	public SessionManager(SessionFactory factory) {
		this(factory, 60);
	}
	
	/**
	 * 클래스 생성자 내부 TimerCache 는 지정한 간격으로 TTL 값 갱신(단위 초)
	 * @param factory 고유 구현 객체에서 생성한 SessionFactory 객체 
	 * @param observeTime 시간 간격 (TTL값 갱신 주기), 초 단위  
	 */
	public SessionManager(SessionFactory factory, long observeTime) {
		_factory = factory;
		// Turns cache expiry into EVENT_TIMEOUT for manager and session listeners. The cast holds
		// only while every cached value is a Session.
		_cache = new TimerCache(observeTime) {
			@Override
			protected void onTimeout(TimerCacheEntry value) {
				fireEvent(EVENT_TIMEOUT, (Session)value);
			}
		};		
	}
	
	/**
	 * SessionManager 종료 처리
	 * 내부 세션을 삭제하고 내부 TimerCache를 종료한 뒤 null 처리한다.
	 */
	public void term() {
		// Runs once; later calls see a null cache and do nothing. After term, methods that touch
		// _cache throw NullPointerException.
		if ( _cache != null ) {
			// Sessions are removed before the timer stops, so onRemove fires for each of them.
			clear();
			_cache.term();
			_cache = null;
		}
	}
	
	/**
	 * {@link SessionListener} 등록
	 * @param listener 세션 리스너
	 */
	public synchronized void addListener(SessionListener listener) {
		if ( _listenerList == null ) {
			_listenerList = new ArrayList<SessionListener>();
		}
		// Order is kept and duplicates are allowed; a listener added twice is called twice.
		_listenerList.add(listener);
	}
	
	/**
	 * Session 생성 시 디폴트 유지시간을 반환 (단위 초) 
	 * @return long 디폴트 유지시간 반환 
	 */
	public long getDefaultLifeTime() {
    	return _defaultLifeTime;
    }

	/**
	 * Session 생성 시 디폴트 유지시간을 설정 (default: 30분/1800) (단위 초) 
	 * @param value long 설정할 디폴트 유지시간 
	 */
	public void setDefaultLifeTime(long value) {
    	// Affects only sessions created afterwards. Existing sessions keep the lifetime they were
    	// given.
    	_defaultLifeTime = value;
    }
	
	/**
	 * 내부 TimerCache 에 저장된 Session 객체 모두 삭제 함
	 */
	public synchronized void clear() { 
		// Keys are copied first so that removeSession does not change the collection being
		// iterated.
		ArrayList<String> list = new ArrayList<String>(_cache.keySet());
		for( Iterator<String> it=list.iterator(); it.hasNext(); ) {
			removeSession(it.next());
		}
	}
	
	/**
	 * 해당 Session 존재 여부 호출
	 * @param sessionId 조회할 Session ID
	 * @return Session 존재여부  
	 */
	public boolean exists(String sessionId) {
		return _cache.exists(sessionId);
	}

	/**
	 * Session 객체 리턴 
	 * exists() 메서드는 값을 갱신하지 않는 반면에, getSession은
	 * 실제 값을 얻고 key에 저장된 값의 시간을 현재 시각으로 갱신한다.
	 * @param sessionId 가져올 Session의 ID 
	 * @return Session 객체 생성되지 않았을 경우 null 반환 
	 */
	public synchronized Session getSession(String sessionId) {
		// Holds the manager lock so the lookup cannot interleave with create, reset or
		// getOrCreateSession.
		return (Session)_cache.get(sessionId);
	}
	
	/**
	 * 내부 TimerCache 의 reset 결과를 Session 으로 반환
	 * @param sessionId 리셋할 Session ID
	 * @return Session 객체
	 */
	public synchronized Session resetSession(String sessionId) {
		return (Session)_cache.reset(sessionId);
	}
	
	/**
	 * 사용자와 관계없이 SessionManager 객체가 직접 Session ID 값(UUID) 할당 
	 * @see com.pelvonia.asteria.util.session.SessionManager#createSession(java.lang.String, long)
	 * @return 생성된 Session 객체 반환 
	 */
	public Session createSession() {
		// The ID comes from new UUID(). It goes through the same duplicate check as a
		// caller-supplied ID.
		return createSession(new UUID().toString(), _defaultLifeTime, null);
	}
	
	/**
	 * 지정된 Session ID로 디폴트 유지시간을 적용하여 Session 생성 
	 * @param sessionId 생성할 Session ID 
	 * @return 생성된 Session 객체 반환 
	 */
	public Session createSession(String sessionId) {
		return createSession(sessionId, _defaultLifeTime, null);
	}
	
	/**
	 * 사용자와 관계없이 SessionManager 객체가 직접 Session ID 값(UUID) 할당
	 * @param lifeTime Session 유지시간 설정(단위: 초) 
	 * @return 생성된 Session 객체 반환 
	 */
	public Session createSession(long lifeTime) {
		return createSession(new UUID().toString(), lifeTime, null);
	}
	
	/**
	 * 사용자와 관계없이 SessionManager 객체가 직접 Session ID 값(UUID) 할당 
	 * @param timeout Timeout 처리할 객체
	 * @return 생성된 Session 객체 반환
	 */
	public Session createSession(SessionTimeout timeout) {
		return createSession(new UUID().toString(), _defaultLifeTime, timeout);
	}
	
	/**
	 * 사용자와 관계없이 SessionManager 객체가 직접 Session ID 값(UUID) 할당 
	 * @param lifeTime Session 유지시간 설정(단위: 초) 
	 * @param timeout Timeout 처리할 객체
	 * @return 생성된 Session 객체 반환
	 */
	public Session createSession(long lifeTime, SessionTimeout timeout) {
		return createSession(new UUID().toString(), lifeTime, timeout);
	}
	
	/**
	 * 지정된 Session ID로 유지시간 지정하여 Session 생성 
	 * @param sessionId 생성할 세션 ID (중복 될 수 없슴)
	 * @param lifeTime Session 유지시간 설정(단위: 초) 
	 * @return 생성된 Session 객체 반환
	 */
	public Session createSession(String sessionId, long lifeTime) {
		return createSession(sessionId, lifeTime, null);
	}
		
	/**
	 * 지정된 Session ID에 필요시 Timeout 주기적 검사를 할 옵션 설정하여 Session 생성, 유지시간은 디폴트 유지시간 적용  
	 * @param sessionId 생성할 Session ID (중복 될 수 없슴)
	 * @param timeout Timeout 처리할 객체
	 * @return 생성된 Session 객체 반환
	 */
	public Session createSession(String sessionId, SessionTimeout timeout) {
		return createSession(sessionId, _defaultLifeTime, timeout);
	}
	
	/**
	 * 지정된 Session ID에 유지시간을 지정하고 필요시 Timeout 주기적검사 할 옵션 설정하여 Session 생성 
	 * @param sessionId 생성할 Session ID (중복 될 수 없슴)
	 * @param lifeTime Session 유지시간 설정(단위: 초)
	 * @param timeout Timeout 처리할 객체
	 * @return 생성된 Session 객체 반환
	 */
	public Session createSession(String sessionId, long lifeTime, SessionTimeout timeout) {
		// The factory call and onCreate run before the cache put. An ID that already has a session
		// raises IllegalArgumentException before the factory call, leaving that session in place.
		synchronized(this) {
			if ( _cache.exists(sessionId) )
				throw new IllegalArgumentException("Session duplicate");
			Session ret = doCreateSession(sessionId, lifeTime, timeout);
			Object old = _cache.put(sessionId, ret);
			if ( old != null )
				throw new IllegalArgumentException("Session duplicate");
			return ret; 
		}
	}
	
	/**
	 * Callers hold the manager lock and do the cache put themselves, so onCreate runs before the
	 * session is in the cache.
	 */
	private Session doCreateSession(String sessionId, long lifeTime, SessionTimeout timeout) {
		Session ret = _factory.create(sessionId, lifeTime, timeout);
		fireEvent(EVENT_CREATE, ret);
		return ret;
	}
	
	/**
	 * Session 을 삭제 
	 * @param sessionId 삭제할 Session ID 
	 * @return 삭제된 Session 객체, 없을 경우 null
	 */
	public Session removeSession(String sessionId) {
		// onRemove fires only when an entry was actually removed. An unknown ID returns null
		// without an event.
		Session ret = (Session)_cache.remove(sessionId);
		if ( ret != null )
			fireEvent(EVENT_REMOVE, ret);
		return ret;
	}
	
	/**
	 * Exposes the cache's own map to subclasses. Anything stored there must be a Session, or the
	 * casts in this class fail.
	 */
	protected Map<String, TimerCacheEntry> getSessionMap() {
		return _cache.getMap();
	}
	
	/**
	 * Session 이 있으면 반환하고 없을 때만 새로운 Session생성 후 생성된 Session 반환 
	 * @see com.pelvonia.asteria.util.session.SessionManager#getOrCreateSession(java.lang.String, long)
	 * @param sessionId 가져올 Session ID
	 * @return 조회된 Session 객체 반환
	 */
	public Session getOrCreateSession(String sessionId) {
		return getOrCreateSession(sessionId, _defaultLifeTime, null, null);
	}
	
	/**
	 * Session 이 있으면 반환하고 없을 때만 새로운 Session생성 후 생성된 Session 반환 
	 * @param sessionId 가져올 Session ID
	 * @return 조회된 Session 객체 반환
	 */
	public Session getOrCreateSession(String sessionId, long lifeTime) {
		return getOrCreateSession(sessionId, lifeTime, null, null);
	}
	
	/**
	 * Session 이 있으면 반환하고 없을 때만 새로운 Session생성 후 생성된 Session 반환 
	 * @param sessionId 가져올 Session ID
	 * @param timeout Timeout 처리할 객체
	 * @return 조회된 Session 객체 반환
	 */
	public Session getOrCreateSession(String sessionId, SessionTimeout timeout) {
		return getOrCreateSession(sessionId, _defaultLifeTime, timeout, null);
	}
	
	/**
	 * Session 이 있으면 반환하고 없을 때만 새로운 Session생성 후 생성된 Session 반환
	 * @param sessionId 가져올 Session ID
	 * @param isCreate out parameter, Session을 생성했으면 true 설정, 이미 생성된 상태면 false 설정 	   
	 * @return 조회된 Session 객체 반환
	 */
	public Session getOrCreateSession(String sessionId, BooleanHolder isCreate) {
		return getOrCreateSession(sessionId, _defaultLifeTime, null, isCreate);
	}
	
	/**
	 * Session 이 있으면 반환하고 없을 때만 새로운 Session생성 후 생성된 Session 반환  
	 * @param sessionId 가져올 Session ID
	 * @param lifeTime
	 * @param timeout Timeout 처리할 객체
	 * @return 조회된 Session 객체 반환
	 */
	public Session getOrCreateSession(String sessionId, long lifeTime, SessionTimeout timeout) {
		return getOrCreateSession(sessionId, lifeTime, timeout, null);
	}
	
	/**
	 * Session 이 있으면 반환하고 없을 때만 새로운 Session생성 후 생성된 Session 반환  
	 * @param sessionId 가져올 Session ID
	 * @param timeout Timeout 처리할 객체
	 * @param isCreate out parameter, Session을 생성했으면 true 설정, 이미 생성된 상태면 false 설정
	 * @return 조회된 Session 객체 반환
	 */
	public Session getOrCreateSession(String sessionId, SessionTimeout timeout, BooleanHolder isCreate) {
		return getOrCreateSession(sessionId, _defaultLifeTime, timeout, isCreate);
	}

	/**
	 * Session 이 있으면 반환하고 없을 때만 새로운 Session생성 후 생성된 Session 반환  
	 * @param sessionId 가져올 Session ID
	 * @param lifeTime 새로 세션을 생성할 경우 적용할 Session 유지시간 설정 (단위: 초)
	 * @param isCreate out parameter, Session을 생성했으면 true 설정, 이미 생성된 상태면 false 설정
	 * @return 조회된 Session 객체 반환
	 */
	public Session getOrCreateSession(String sessionId, long lifeTime, BooleanHolder isCreate) {
		return getOrCreateSession(sessionId, lifeTime, null, isCreate);
	}
	
	/**
     * Session 이 있으면 반환하고 없을 때만 새로운 Session생성 후 생성된 Session 반환  
	 * @param sessionId 가져올 Session ID
	 * @param lifeTime Session 유지시간 설정 (단위: 초)
	 * @param timeout Timeout 처리할 객체
	 * @param isCreate out parameter, Session을 생성했으면 true 설정, 이미 생성된 상태면 false 설정 
	 * @return 조회된 Session 객체 반환
	 */
	public Session getOrCreateSession(String sessionId, long lifeTime, SessionTimeout timeout, BooleanHolder isCreate) {
		synchronized(this) {
			// Lookup and creation share one lock, so concurrent callers with the same ID get one
			// session and one onCreate.
			Session ret = getSession(sessionId);
			// isCreate is optional. When given, it is set before any creation and is true only if
			// no session was found.
			if ( isCreate != null )
				isCreate.b = ret == null;
			if ( ret == null ) {
				ret = doCreateSession(sessionId, lifeTime, timeout);
				_cache.put(sessionId, ret);
			}
			return ret; 
		}
	}
	
	/**
	 * Session ID 로 Session 객체를 가져오는 것과 관계없이 현재 남은 Session 만료 시간 반환 (ms 기준)
	 * @param sessionId 조회할 Session ID 
	 * @return 남은 Session 시간 (ms)
	 */
	public long getLifeTime(String sessionId) {
		// Delegates to TimerCache. Per the method docs the result is in milliseconds, while
		// lifetimes are given in seconds.
		return _cache.getLifeTime(sessionId);
	}
	
	/**
	 * Manager-wide listeners are notified before the session's own listeners; either list may be
	 * null.
	 */
	private void fireEvent(int event, Session session) {
		fireEvent(_listenerList, event, session);
		fireEvent(session.getListenerList(), event, session);
	}
	
	private void fireEvent(List<SessionListener> list, int event, Session session) {
		if ( list == null )
			return;
		// Index loop over the live list, so a listener added during dispatch is called in the same
		// pass.
		for( int i=0; i < list.size(); i++ ) {
			SessionListener l = list.get(i);
			// Unknown event codes are ignored.
			switch (event) {
			case EVENT_CREATE : l.onCreate(session); break;
			case EVENT_REMOVE : l.onRemove(session); break;
			case EVENT_TIMEOUT : l.onTimeout(session); break;
			}
		}
	}
}
