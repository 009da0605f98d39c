/*
 * Tracks one logged-in user's session with a sliding idle timeout: the constructor records the
 * first access, and each successful isValid call moves that time forward. Once a check finds the
 * session expired, it stays invalid.
 */
package com.pelvonia.asteria.flowservice.rest.contents;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.security.aac.User;

/**
 * 로그인 사용자와 만료 시간 정보
 * 
 */
public class LoginInfo {
	private User _user;
	private long _lastAccess;
	private long _expire;
	
	private boolean _logined = false;
	
	public LoginInfo(User user, int timeoutMinute) {
		_user = user;
		_lastAccess = System.currentTimeMillis();
		// Converts minutes to milliseconds, so a timeout of 30 gives 1,800,000 ms of allowed idle
		// time.
		_expire = timeoutMinute * 60 * 1000;
		_logined = true;
	}
	
	public boolean isValid() {
		if ( !_logined ) return false;
		
		if ( System.currentTimeMillis() > _lastAccess + _expire ) {
			_logined = false;
			return false;
		}
		_lastAccess = System.currentTimeMillis();
		return true;
	}
	
	public String getUserName() {
		return _user.getCanonicalName();
	}
	
	public boolean isSuperUser() {
		return _user.equals(FlowEngine.getSuperUser());
	}
}
