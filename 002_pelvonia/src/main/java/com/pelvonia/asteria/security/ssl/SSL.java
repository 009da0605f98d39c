package com.pelvonia.asteria.security.ssl;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class SSL
{
	private static boolean _initialized = false;
	/**
	 * Both shared managers start without an SSLContext and need initialize before they can build
	 * sockets.
	 */
	private static SSLClientManager _sslClientManager = new SSLClientManager();
	private static SSLServerManager _sslServerManager = new SSLServerManager();
	
	/**
	 * SSL 초기화 작업
	 * @return 이번 호출에서 초기화했으면 true, 이미 초기화되어 있으면 false
	 */
	public static synchronized boolean initialize()
	{
		// Only the first call runs the checks. Synchronized, so concurrent callers get exactly one
		// true return.
		if(_initialized == true) return false;
		//SSL과 관련된 라이브러리 초기화(존재하지 않는 알고리즘인 경우 예외발생)
		try{
			// Fails fast if RSA or DESede is unavailable. The unchecked wrapper means callers need
			// not declare these exceptions.
			Cipher.getInstance("RSA");
			Cipher.getInstance("DESede/CBC/PKCS5Padding");
		}
		catch(NoSuchAlgorithmException nsae){
			throw new RuntimeException(nsae.getMessage());
		}
		catch(NoSuchPaddingException nsae){
			throw new RuntimeException(nsae.getMessage());
		}
		// Set only after both lookups succeed, so a failed call leaves it false and the next call
		// retries.
		_initialized = true;
		return true;
	}
	
	/**
	 * SSL Client TLS Handshake 에 대한 Socket Manager를 리턴
	 */
	public static SSLClientManager getSSLClientManager()
	{
		return _sslClientManager;
	}
	
	/**
	 * SSL Client TLS Handshake 에 대한 Socket Manager를 설정
	 */
	public static void setSSLClientManager(SSLClientManager manager)
	{
		_sslClientManager = manager;
	}
	
	/**
	 * SSL Server TLS Handshake 에 대한 Socket Manager를 리턴
	 */
	public static SSLServerManager getSSLServerManager()
	{
		return _sslServerManager;
	}
	
	/**
	 * SSL Server TLS Handshake 에 대한 Socket Manager를 설정
	 */
	public static void setSSLServerManager(SSLServerManager manager)
	{
		_sslServerManager = manager;
	}
}
