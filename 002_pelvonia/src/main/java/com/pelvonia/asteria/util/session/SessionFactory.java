package com.pelvonia.asteria.util.session;

/**
 * Session 생성 Factory Interface 
 */
public interface SessionFactory {

	/**
	 * Session 생성 
	 * @param sessionid 임의의 문자열 Session ID 
	 * @param lifetime long 형의 유효시간(초)
	 * @param timeout Timeout 처리할 객체
	 * @return 생성된 Session 객체를 반환
	 */
	public Session create(String sessionid, long lifetime, SessionTimeout timeout);
}
