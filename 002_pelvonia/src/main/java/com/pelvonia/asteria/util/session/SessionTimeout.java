package com.pelvonia.asteria.util.session;

/**
 * Session Timeout 처리 interface 
 * Session.timeout() 메서드에서 호출될 이벤트 처리 객체 (true: 삭제할 세션/Session Timeout 발생 상태) 
 * 
 */
public interface SessionTimeout {

	/**
	 * Session Timeout 발생 시 이벤트 처리 리스너 
	 * @param ss 이벤트 발생상의 Session 객체
	 * @return Timeout 처리 동작 여부 반환 
	 */
	public boolean timeout(Session ss);
}
