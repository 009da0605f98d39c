package com.pelvonia.asteria.flowservice.rest.servlet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one authenticator per type. A timer calls validate on every one of them.
 */
public class AuthenticatorManager implements AuthenticatorHub {
	private HashMap<Integer, KeyAuthenticator> _authMap = new HashMap<Integer, KeyAuthenticator>();
	private Timer _timer;
	
	/**
	 * 기본값으로 초기화한다.
	 */
	public AuthenticatorManager() {
		//기본값으로 세션 인증기는 등록한다.
		register(1, new SessionAuthenticator());
		// This is a daemon timer, so it does not keep the JVM running.
		_timer = new Timer(true);
	}
	
	/**
	 * 초기화한다.
	 */
	public void init() {
		synchronized(this) {
			Iterator<KeyAuthenticator> i = _authMap.values().iterator();
			while( i.hasNext() ) {
				KeyAuthenticator auth = i.next();
				auth.init();
			}
			//1초 후에 동작해서 1분에 한번씩 자원을 확보하거나 해제한다.
			_timer.schedule(new ValidateTask(this), 1000L, 1000 * 60L); //1분
		}
	}
	
	/**
	 * 인증관리기를 종료한다.
	 */
	public void destroy() {
		synchronized(this) {
			Iterator<KeyAuthenticator> i = _authMap.values().iterator();
			while( i.hasNext() ) {
				KeyAuthenticator auth = i.next();
				auth.destroy();
			}
			_authMap.clear();
			// A cancelled Timer cannot schedule again, so init after destroy throws
			// IllegalStateException.
			_timer.cancel();
		}
	}
	
	/**
	 * 지정한 방법의 인증관리기를 반환한다.
	 * @param type 인증방법 종류
	 * @return 인증관리기 
	 */
	public KeyAuthenticator getAuthenticator(int type) {
		// Returns null for a type that was never registered.
		return _authMap.get(type);
	}
	
	/**
	 * 특정 인증방식의 인증관리기를 등록한다.
	 * @param type 인증방법 종류
	 * @param auth 인증관리기
	 */
	public void register(int type, KeyAuthenticator auth) {
		// Registering a type a second time replaces the earlier authenticator.
		_authMap.put(type, auth);
	}
		
	public Iterator<KeyAuthenticator> getAuthenticators() {
		return _authMap.values().iterator();
	}
	
	/**
	 * Returns the total count reported by all authenticators. The timer task ignores it.
	 */
	protected int validate() {
		int count = 0;
		synchronized(_authMap) {
			Iterator<KeyAuthenticator> i = _authMap.values().iterator();
			while( i.hasNext() ) {
				KeyAuthenticator auth = i.next();
				count += auth.validate();
			}
		}
		return count;
	}
	
	class ValidateTask extends TimerTask {
		private AuthenticatorManager _manager;
		
		public ValidateTask(AuthenticatorManager manager) {
			_manager = manager;
		}
		
		public void run() {
			_manager.validate();
		}
	}
	
}
