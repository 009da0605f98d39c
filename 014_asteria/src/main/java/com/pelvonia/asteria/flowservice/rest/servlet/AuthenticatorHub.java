package com.pelvonia.asteria.flowservice.rest.servlet;

import java.util.Iterator;

public interface AuthenticatorHub {
	/**
	 * 초기화한다.
	 */
	public void init();
	
	/**
	 * 인증관리기를 종료한다.
	 */
	public void destroy();
	
	/**
	 * 지정한 방법의 인증관리기를 반환한다.
	 * @param type 인증방법 종류
	 * @return 인증관리기 
	 */
	public KeyAuthenticator getAuthenticator(int type);
	
	/**
	 * 특정 인증방식의 인증관리기를 등록한다.
	 * @param type 인증방법 종류
	 * @param auth 인증관리기
	 */
	public void register(int type, KeyAuthenticator auth);
		
	/**
	 * Iterates over every registered authenticator.
	 */
	public Iterator<KeyAuthenticator> getAuthenticators();
}
