/*
 * Obtains an OAuth authorization code: builds the flow's authorization URL with the configured
 * callback URL as the redirect URI, passes it to onAuthorization, then waits on the receiver for
 * the code.
 */
package com.pelvonia.asteria.connection.oauth.cdata;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.pelvonia.asteria.connection.oauth.AuthorizationCodeInstalledApp;

import java.io.IOException;

public class CDataAuthorizationCodeInstalledApp extends AuthorizationCodeInstalledApp {

	public CDataAuthorizationCodeInstalledApp(AuthorizationCodeFlow flow, VerificationCodeReceiver receiver, String state, String callbackUrl) {
		super(flow, receiver, state, callbackUrl);
	}

	/**
	 * CallbackURLをリダイレクトURIとして認可URLを生成し、受信した認可コードを返す。
	 */
	public String getCode() throws IOException {
		try {
			// The return value is discarded; the redirect URI actually sent is always
			// _callbackUrl, not the receiver's.
			_receiver.getRedirectUri();
			String redirectUri = _callbackUrl;
			AuthorizationCodeRequestUrl authorizationUrl =
			        _flow.newAuthorizationUrl()
			        .setRedirectUri(redirectUri)
			        ;
			onAuthorization(authorizationUrl);
			String code = _receiver.waitForCode();
			return code;
		} finally {
			// Stops the receiver even when waitForCode or an earlier step throws.
			_receiver.stop();
		}
	}

}
