/*
 * Implements HttpsInitializable with both flags fixed at construction, and the no-argument
 * constructor sets both to true. The create methods return a verifier that accepts every host and
 * a socket factory whose trust manager accepts any certificate chain.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 証明書検証を省略してログインする際は<br>
 * 証明書検証を行わないようにSocketFactoryとverifierを生成します。
 */
public class HttpsInitializer implements HttpsInitializable {

	private boolean _useDefaultHostnameVerifier = false;
	
	private boolean _useDefaultSSLSocketFactory = false;
	
	/**
	 * 既定のHostnameVerifierとSSLSocketFactoryを使う（証明書を検証する）インスタンスを生成します。
	 */
	public HttpsInitializer() {
		this( true , true );
	}

	/**
	 * インスタンスを生成します。
	 * @param useDefaultHostnameVerifier	既定のHostnameVerifierを使う：true、使わない：false
	 * @param useDefaultSSLSocketFactory	既定のSSLSocketFactoryを使う：true、使わない：false
	 */
	public HttpsInitializer( boolean useDefaultHostnameVerifier , boolean useDefaultSSLSocketFactory ) {
		_useDefaultHostnameVerifier = useDefaultHostnameVerifier;
		_useDefaultSSLSocketFactory = useDefaultSSLSocketFactory;
	}
	
	@Override
	public boolean useDefaultHostnameVerifier() {
		return _useDefaultHostnameVerifier;
	}

	@Override
	public boolean useDefaultSSLSocketFactory() {
		return _useDefaultSSLSocketFactory;
	}
	
	public HostnameVerifier createHostnameVerifier() {
		return new DefaultHostnameVerifier();
	}

	public SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
		// Both check methods return without throwing, so every client and server chain passes, and
		// getAcceptedIssuers returns null.
		TrustManager tm[] = {
			new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() { return null; }
				public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException { }
				public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException { }
			}
		};

		// Passing null key managers to init makes the SSLContext fall back to the installed
		// provider's default key managers.
		KeyManager[] km = null;
		
		SSLContext sslContext = SSLContext.getInstance("SSL");
		sslContext.init( km , tm , new SecureRandom() );

		return sslContext.getSocketFactory();
	}
}
