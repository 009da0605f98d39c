/*
 * Answers every host-name check with true whatever the host or session, and is the verifier
 * HttpsInitializer.createHostnameVerifier returns.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * サーバー名を検証しない検証機。<br>
 * 検証を行わないloginするだけです。
 */
public class DefaultHostnameVerifier implements HostnameVerifier {

	/*
	 * (非 Javadoc)
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}

}
