package com.pelvonia.asteria.util.session;

/**
 * SessionFactory 기본구현 
 */
class DefaultSessionFactory implements SessionFactory {

	/**
	 * Session 생성(기본구현은 Session 객체 반환) 
	 * @see com.pelvonia.asteria.util.session.SessionFactory#create(java.lang.String, long, com.pelvonia.asteria.util.session.SessionTimeout)
	 */
	@Override
	public Session create(String sessionid, long lifetime, SessionTimeout timeout) {
		// Values are passed unchanged. The lifetime stays in seconds, and a null timeout makes
		// Session.timeout() return true.
		return new Session(sessionid, lifetime, timeout);
	}
}
