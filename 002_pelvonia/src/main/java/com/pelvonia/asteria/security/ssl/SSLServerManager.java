package com.pelvonia.asteria.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * SSL Server Socket Manager
 */
public class SSLServerManager extends SSLSocketManager
{
	private SSLServerSocketFactory _serverSocketFactory = null;
	
	/**
	 * SSL Server Manager 객체를 초기화
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	@Override
	public void initialize(KeyStore keystore, String privateKeyPassword, KeyStore keystoreOfCAs) throws GeneralSecurityException, IOException
	{
		super.initialize(keystore, privateKeyPassword, keystoreOfCAs);
		// Null before initialize, so buildSSLServerSocket can only be used after initialize.
		_serverSocketFactory = this.getSSLContext().getServerSocketFactory();
	}
	
	/**
	 * SSL Server Socket Factory 객체를 리턴
	 */
	public SSLServerSocketFactory getSSLServerSocketFactory()
	{
		return _serverSocketFactory;
	}
	
	/**
	 * Port 번호에 대한 SSL Server Socket 객체를 리턴한다.
	 * @throws IOException
	 */
	public SSLServerSocket buildSSLServerSocket(int port, int backlog) throws IOException
	{
		// Port 0 picks a free port, and a backlog of 0 or less uses the default. No handshake
		// happens here; accepted sockets handshake on their first I/O or on startHandshake.
		SSLServerSocket sslServerSocket = (SSLServerSocket)_serverSocketFactory.createServerSocket(port, backlog);
		return sslServerSocket;
	}
}
