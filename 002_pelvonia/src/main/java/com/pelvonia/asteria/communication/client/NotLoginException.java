package com.pelvonia.asteria.communication.client;

/**
 * Client가 미리 서버에 로그인을 하지 않은 상태일 때 발생하는 에러
 * 
 * @see AsteriaSessionClient
 */
public class NotLoginException extends AsteriaClientException {

	/**
	 * Version UID
	 */
	private static final long serialVersionUID = -8339570807837818053L;

	/**
	 * Thrown by checkLogin when the client holds no session id.
	 */
	public NotLoginException() {
		super("Client does not login.");
	}

}
