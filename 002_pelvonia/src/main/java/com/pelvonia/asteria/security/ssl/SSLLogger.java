package com.pelvonia.asteria.security.ssl;

import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;

/**
 * SSL Package Log Module
 */
class SSLLogger extends Logger
{
	static SSLLogger instance;
	
	static{//logger 인스턴스 생성, 생성자가 private
		try {
			// If construction throws, the trace is printed and instance stays null.
			instance = new SSLLogger();
		} catch (LogException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * SSLLogger 생성자, {@link #instance}이 SSLLogger 객체에 대한 레퍼런스를 가진다.
	 * @throws LogException
	 */
	private SSLLogger() throws LogException
	{
		super("com.pelvonia.asteria.security.ssl", "asssl");//SSLLogger클래스가 속한 패키지명, 로거 식별자
	}
}
