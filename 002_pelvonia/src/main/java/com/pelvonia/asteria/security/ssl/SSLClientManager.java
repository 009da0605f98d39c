package com.pelvonia.asteria.security.ssl;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL Client Socket Manager
 */
public class SSLClientManager extends SSLSocketManager
{
	//Client측에서 사용되는 SSL소켓 팩토리
	private SSLSocketFactory _sslSocketFactory;
	
	/**
	 * SSL Client Manager 객체를 초기화한다.
	 * @param keystore : 인증서를 검색하는데 사용할 키저장소(비밀키와 공개키를 가지고 있다)
	 * @param keystoreOfCAs : 접속 상대를 신뢰하기 위한 인증서를 검색하는데 사용할 키저장소
	 */
	@Override
	public void initialize(KeyStore keystore, String privateKeyPassword, KeyStore keystoreOfCAs) throws GeneralSecurityException, IOException
	{
		// Builds the context first and takes the factory from it, so calling initialize again
		// replaces both.
		super.initialize(keystore, privateKeyPassword, keystoreOfCAs);
		//SSLContext(보안소켓컨텍스트)접속에 이용될 형태로 만들어 사용하기위해 팩토리를 사용
		_sslSocketFactory = this.getSSLContext().getSocketFactory();
	}
	
	/**
	 * SSL Socket Factory 객체를 리턴한다.
	 */
	public SSLSocketFactory getSSLSocketFactory()
	{
		// Null until initialize has run.
		return _sslSocketFactory;
	}
	
	/**
	 * 지정된 호스트와 포트번호에 대해 SSL접속을 위한 객체를 리턴
	 */
	public SSLSocket buildSSLSocket(String host, int port) throws IOException, UnknownHostException
	{
		SSLSocket sslSocket = (SSLSocket)_sslSocketFactory.createSocket(host, port);
		SSLParameters sslParams = sslSocket.getSSLParameters();
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParams);
		HandshakeCompleteListener listener = new HandshakeCompleteListener();//핸드셰이크 완료 시 실행되는 메소드를 가지고있음
		// Registered before startHandshake so the listener also sees this first handshake.
		sslSocket.addHandshakeCompletedListener(listener);//TLS handshake listener(핸드셰이크 리스너 추가)
		// Blocks until the handshake ends. A rejected certificate surfaces here as an IOException,
		// not on the first write.
		sslSocket.startHandshake();//소켓통신의 handshake 시작(인증서 검증 과정을 거친다.)
		return sslSocket;
	}
}
