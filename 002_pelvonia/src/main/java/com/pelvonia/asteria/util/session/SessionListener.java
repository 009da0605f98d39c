package com.pelvonia.asteria.util.session;

/**
 * Session onCreate, onRemove, onTimeout 3가지 이벤트를 받을 수 있는 Listener Interface
 * SessionManager.addListener()를 사용하여 등록할 수 있다.
 */
public interface SessionListener {
	
	/**
	 * Session 생성 호출되는 이벤트
	 * @param session 생성된 Session 객체
	 */
	void onCreate(Session session);
	
	/**
	 * Session 삭제 호출되는 이벤트
	 * @param session 삭제된 Session 객체
	 */
	void onRemove(Session session);
	
	/**
	 * Session 유효시간이 expire되어 삭제가 요청될 때 호출되는 이벤트
	 * @param session 삭제된 Session 객체
	 */
	void onTimeout(Session session);
}
