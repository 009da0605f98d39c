package com.pelvonia.asteria.asftp.sftpserver;

import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;

/****************************************************
 * 클래스 개요 : Asteria SFTP service의 logger 담당하는 singleton 클래스
 ****************************************************/
public class SftpLogger extends Logger{
	/*application log를 쓰기 위한 객체이다.*/
	public static SftpLogger instance;

	static {
		try {
			// If creation fails, the stack trace is printed and instance stays null.
			instance = new SftpLogger();
		} catch (LogException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Private, so the static block creates the only instance.
	 */
	private SftpLogger() throws LogException {
		/*Logger에서 해당 프로그램의 패키지로 logger 생성*/
		super("com.pelvonia.asteria.asftp.sftpserver");
	}
}
