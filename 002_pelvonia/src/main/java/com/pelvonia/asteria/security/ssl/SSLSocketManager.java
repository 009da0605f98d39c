package com.pelvonia.asteria.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL Socket Manager
 */
public class SSLSocketManager
{
	//keystore(인증서와 키를 보관하는 저장소), trustmanager(상대방의 신뢰관계를 시험하기 위해 필요한 CA인증서목록 혹은 키스토어)
	private SSLContext _sslContext;
	/**
	 * Copied into each wrapping trust manager during initialize, so later changes apply only on
	 * the next initialize.
	 */
	private boolean _acceptAfterExpired = false;
	private boolean _acceptBeforeValid = false;
	
	/**
	 * Algorithm, provider and protocol settings are read only in initialize, so set them before
	 * calling it. A null or empty provider means the default provider search.
	 */
	private String _keymanager_algorithm = KeyManagerFactory.getDefaultAlgorithm();
	private String _keymanager_provider = null;
	
	private String _trustmanager_algorithm = TrustManagerFactory.getDefaultAlgorithm();
	private String _trustmanager_provider = null;
	
	private String _sslcontext_protocol = "TLSv1.2";
	private String _sslcontext_provider = null;
	
	/**
	 * Handshake 과정에서 발견된 이미 만료된 인증서를 수락할 것인지를 리턴
	 */
	public boolean isAcceptAfterExpired()
	{
		return _acceptAfterExpired;
	}
	
	/**
	 * Handshake 과정에서 발견된 이미 만료된 인증서를 수락할 것인지를 설정
	 */
	public void setAcceptAfterExpired(boolean b)
	{
		this._acceptAfterExpired = b;
	}
	
	/**
	 * Handshake 과정에서 발견된 아직 유효기간이 시작되지 않은 인증서를 수락할 것인지를 리턴
	 */
	public boolean isAcceptBeforeValid()
	{
		return _acceptBeforeValid;
	}
	
	/**
	 * Handshake 과정에서 발견된 아직 유효기간이 시작되지 않은 인증서를 수락할 것인지를 설정
	 */
	public void setAcceptBeforeValid(boolean b)
	{
		this._acceptBeforeValid = b;
	}
	
	/**
	 * KeyManagerFactory 객체를 생성하기 위한 알고리즘을 설정합니다.
	 */
	public void setKeyManagerAlgorithm(String algorithm)
	{
		_keymanager_algorithm = algorithm;
	}
	
	/**
	 * KeyManagerFactory 객체를 생성하기 위한 Secure Provider 를 설정합니다.
	 */
	public void setKeyManagerProvider(String provider)
	{
		_keymanager_provider = provider;
	}
	
	/**
	 * TrustManagerFactory 객체를 생성하기 위한 알고리즘을 설정합니다.
	 */
	public void setTrustManagerAlgorithm(String algorithm)
	{
		_trustmanager_algorithm = algorithm;
	}
	
	/**
	 * TrustManagerFactory 객체를 생성하기 위한 Secure Provider 를 설정합니다.
	 */
	public void setTrustManagerProvider(String provider)
	{
		_trustmanager_provider = provider;
	}
	
	/**
	 * SSLContext 객체에 대한 프로토콜을 설정합니다.
	 */
	public void setSSLContextProtocol(String protocol)
	{
		this._sslcontext_protocol = protocol;
	}
	
	/**
	 * SSLContext 객체에 대한 Secure Provider 를 설정합니다.
	 */
	public void setSSLContextProvider(String provider)
	{
		this._sslcontext_provider = provider;
	}
	
	/**
	 * ssl socket을 생성하기위한 SSLContext 객체를 만든다.
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public synchronized void initialize(KeyStore keystore, String privateKeyPassword, KeyStore keystoreOfCAs) throws GeneralSecurityException, IOException
	{
		// Makes sure the RSA and DESede checks have run. Throws RuntimeException if either is
		// missing.
		SSL.initialize();
		
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = null;
		
		// With no keystore, keyManagers stays null and SSLContext.init falls back to the default
		// key managers.
		if (keystore != null)
		{
			// A null password reaches the factory as an empty array, not as null.
			char[] password = null;
			//비밀번호 유무 확인.
			if(privateKeyPassword == null)
				password = "".toCharArray();
			else
				password = privateKeyPassword.toCharArray();
			KeyManagerFactory keyManagerFactory = null;
			if (_keymanager_provider != null && _keymanager_provider.length() > 0)
				keyManagerFactory = KeyManagerFactory.getInstance( _keymanager_algorithm, _keymanager_provider);
			else
				keyManagerFactory = KeyManagerFactory.getInstance( _keymanager_algorithm);
			keyManagerFactory.init( keystore, password);
			keyManagers = keyManagerFactory.getKeyManagers();
		}
		//CA 키저장소로 trustmanager를 만들고 X509TrustManager로 감싸준다.
		if (keystoreOfCAs != null)
		{
			TrustManagerFactory trustManagerFactory = null;
			if(_trustmanager_provider != null && _trustmanager_provider.length() > 0)
				trustManagerFactory = TrustManagerFactory.getInstance(_trustmanager_algorithm, _trustmanager_provider);
			else
				trustManagerFactory = TrustManagerFactory.getInstance(_trustmanager_algorithm);
			trustManagerFactory.init( keystoreOfCAs);
			trustManagers = trustManagerFactory.getTrustManagers();
			
			//Trust KeyStore 객체에 대한 Date Option 설정
			for (int i = 0; i < trustManagers.length; i++)
			{
				// Only X509 managers are wrapped to apply the date options. Any others stay
				// unchanged in their slot.
				if(trustManagers[i] instanceof javax.net.ssl.X509TrustManager)
				{
					//setAcceptAfterExpired, setAcceptBeforeValid 옵션을 적용한다.
					X509TrustManager tm = new X509TrustManager((javax.net.ssl.X509TrustManager)trustManagers[i]);
					tm.setAcceptAfterExpired( _acceptAfterExpired);
					tm.setAcceptBeforeValid( _acceptBeforeValid);
					//기존치환
					trustManagers[i] = tm;
				}
			}
		}
		else
		{
			//CA 키저장소가 없으면 모든 인증서 검사를 거부하는 trust manager를 사용
			trustManagers = new TrustManager[1];
			// Its delegate is null, so every client or server check throws and no peer certificate
			// is trusted.
			trustManagers[0] = new X509TrustManager();
		}
		
		// Each call replaces the previous context. The subclasses then take their factories from
		// the new one.
		if(_sslcontext_provider != null && _sslcontext_provider.length() > 0)
			_sslContext = SSLContext.getInstance( _sslcontext_protocol, _sslcontext_provider);
		else
			_sslContext = SSLContext.getInstance( _sslcontext_protocol);
		
		//SecureRandom이 null이면 기본 구현을 사용
		_sslContext.init(keyManagers, trustManagers, null);
	}
	/**
	 * SSL Context 객체를 리턴한다.
	 */
	public SSLContext getSSLContext()
	{
		return _sslContext;
	}
}
