package com.pelvonia.asteria.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * X.509 Trust Manager
 */
public class X509TrustManager implements javax.net.ssl.X509TrustManager
{
	/**
	 * Null means no delegate: every check rejects and the issuer list is empty.
	 */
	private javax.net.ssl.X509TrustManager _trustManager;
	private boolean _acceptAfterExpired = false;
	private boolean _acceptBeforeValid = false;
	
	/**
	 * X.509 Trust Manager 생성자(위임할 TrustManager가 없으므로 모든 검사를 거부한다)
	 */
	public X509TrustManager()
	{
		this(null);
	}
	
	/**
	 * X.509 Trust Manager 생성자
	 * @param trustManager 검사를 위임할 TrustManager
	 */
	public X509TrustManager(javax.net.ssl.X509TrustManager trustManager)
	{
		this._trustManager = trustManager;
	}
	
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
	 * trust manager에서 사용되는 인증기관 인증서 목록을 리턴한다.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		//단계별 로깅
		SSLLogger.instance.debug("getAcceptedIssuers");
		if (_trustManager != null)
			//설정되어진 trustmanager의 인증서목록을 리턴
			return _trustManager.getAcceptedIssuers();
		// Returns an empty array, never null, when there is no delegate.
		return new X509Certificate[0];
	}
	/**
	 * 클라이언트의 자격증명 유효성을 신뢰하려면 인증된 클라이언트인증기관인지를 확인한다.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		SSLLogger.instance.debug("checkClientTrusted");
		if (_trustManager == null)
			throw new CertificateException("Trusted client ca certificate is not registered");//신뢰하기위한 인증서가 없음
		//인증서체인에 대해 첫번째인증서 획득
		X509Certificate cert = chain[0];
		// The chain is indexed just above, before delegating, so an empty chain fails with an
		// index exception rather than a CertificateException.
		try
		{
			// Only the two date exceptions are caught. Any other CertificateException from the
			// delegate propagates and rejects the chain.
			_trustManager.checkClientTrusted(chain, authType);
		}
		catch(CertificateExpiredException ex){
			//만료된 인증서를 수락하지 않는 경우
			if(!isAcceptAfterExpired())
			{
				// Details come from chain[0]. Client rejections are logged at warn, while server
				// rejections use error.
				SSLLogger.instance.warn(2102, new Object[]{cert.getSubjectX500Principal(), cert.getNotBefore(), cert.getNotAfter()});
				throw ex;
			}
			// Accepting means returning normally: the date exception is swallowed and the client
			// chain is trusted.
			SSLLogger.instance.warn(1102, new Object[]{cert.getSubjectX500Principal(), cert.getNotBefore(), cert.getNotAfter()});
		}
		catch(CertificateNotYetValidException ex){
			//유효기간이 시작되지 않은 인증서를 수락하지 않는 경우
			if(!isAcceptBeforeValid())
			{
				SSLLogger.instance.warn(2102, new Object[]{cert.getSubjectX500Principal(), cert.getNotBefore(), cert.getNotAfter()});
				throw ex;
			}
			SSLLogger.instance.warn(1102, new Object[]{cert.getSubjectX500Principal(), cert.getNotBefore(), cert.getNotAfter()});
		}
		SSLLogger.instance.debug("checkClientTrusted end");
	}
	
	/**
	 * 서버의 자격증명을 신뢰하려면 인증된 서버 인증기관인지를 확인한다.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		SSLLogger.instance.debug("checkServerTrusted");
		if (_trustManager == null)
			throw new CertificateException("Trusted server ca certificate is not registered");
		//인증서 체인에 대해 첫번째 인증서 획득
		X509Certificate cert = chain[0];
		try{
			//인증서가 신뢰할수 있는지 검사
			_trustManager.checkServerTrusted(chain, authType);
		}
		catch(CertificateExpiredException ex){
			//만료된 인증서를 수락하지 않는 경우
			if(!isAcceptAfterExpired()){
				SSLLogger.instance.error(2101, new Object[]{cert.getSubjectX500Principal(), cert.getNotBefore(), cert.getNotAfter()});
				throw ex;
			}
			// Returning here trusts the server chain despite the date failure.
			SSLLogger.instance.warn(1101, new Object[]{cert.getSubjectX500Principal(), cert.getNotBefore(), cert.getNotAfter()});
		}
		catch(CertificateNotYetValidException ex){
			//유효기간이 시작되지 않은 인증서를 수락하지 않는 경우
			if(!isAcceptBeforeValid())
			{
				SSLLogger.instance.error(2101, new Object[]{cert.getSubjectX500Principal(), cert.getNotBefore(), cert.getNotAfter()});
				throw ex;
			}
			SSLLogger.instance.warn(1101, new Object[]{cert.getSubjectX500Principal(), cert.getNotBefore(), cert.getNotAfter()});
		}
		SSLLogger.instance.debug("checkServerTrusted end");
	}
}
