/*
 * Declares two flags that say whether the default HTTPS host-name verifier and socket factory are
 * kept, and two methods that supply replacements when they are not.
 */
package com.pelvonia.asteria.net.http.speaker.client;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>
 * HTTPSの初期化を行う際のインターフェース。<br>
 * </p>
 */
public interface HttpsInitializable {

	public boolean useDefaultHostnameVerifier();
	
	public boolean useDefaultSSLSocketFactory();
	
	public HostnameVerifier createHostnameVerifier();

	public SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException;
}
