package com.pelvonia.asteria.asftp;

import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;

/****************************************************
 * 클래스 개요 : Asteria FTP service의 logger 담당하는 singleton 클래스
 ****************************************************/
public class FtpLogger extends Logger{
	/*application log를 쓰기 위한 객체이다.*/
	public static FtpLogger instance;

	static {
		try {
			// If creation fails, the stack trace is printed and instance stays null.
			instance = new FtpLogger();
		} catch (LogException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Private, so the static block creates the only instance.
	 */
	private FtpLogger() throws LogException {
		/*Logger에서 해당 프로그램의 패키지로 logger 생성*/
		super("com.pelvonia.asteria.asftp");
	}
}
