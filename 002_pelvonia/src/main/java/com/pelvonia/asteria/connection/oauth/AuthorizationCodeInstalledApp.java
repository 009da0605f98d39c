/*
 * Extends the Google client's installed-app flow so the configured callback URL replaces the
 * receiver's own redirect URI and a fixed state value is sent. getAuthorizationCode starts the
 * receiver and builds the authorization URL, then shows it through onAuthorization. On Windows
 * that method opens the browser with cmd start, and elsewhere it prints the URL. It then waits for
 * the code, exchanges it for a token, and stops the receiver even on failure.
 */
package com.pelvonia.asteria.connection.oauth;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.google.api.client.util.Preconditions;
import com.pelvonia.asteria.util.io.ExeCall;

import java.io.IOException;
import java.net.URI;

public class AuthorizationCodeInstalledApp extends com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp {
	protected AuthorizationCodeFlow _flow;
	protected VerificationCodeReceiver _receiver;
	/**
	 * Sent as the state parameter of every authorization URL this instance builds.
	 */
	protected String _state;
	
	public String _callbackUrl;
	
	public AuthorizationCodeInstalledApp(AuthorizationCodeFlow flow, VerificationCodeReceiver receiver, String state, String callbackUrl) {
		super(flow, receiver);
		this._flow = flow;
		this._receiver = receiver;
		this._state = state;
		this._callbackUrl = callbackUrl;
		
	}
	
	@Override
	protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl) throws IOException {
		// The state and redirect URI are set here so the address the user opens carries both.
		String url = authorizationUrl.setState(this._state).setRedirectUri(this._callbackUrl).build();
		Preconditions.checkNotNull(url);
		
		String osName = System.getProperty("os.name");
		
		if (!osName.startsWith("Windows")) {
			System.out.println("Please open the following address in your browser:");
			System.out.println("  " + url);
		} else {
			URI uri = URI.create(url);
			System.out.println(uri);
			ExeCall ec = new ExeCall("cmd.exe /c start");
			// cmd treats & as a command separator, so each one gets a caret escape. For example,
			// "a=1&b=2" becomes "a=1^&b=2", and the whole query string reaches start.
			ec.addArgument(url.replaceAll("&", "^&"));
			ec.setInput(null);
			ec.setReadStdErr(false);
			ec.setReadStdOut(false);
			ec.run();
		}
	}
	
	public TokenResponse getAuthorizationCode(String userId) throws IOException {
		
		try {
			// starts the receiver; its own redirect URI is replaced by the callback URL
			this._receiver.getRedirectUri();
			String redirectUri1 = this._callbackUrl;
			AuthorizationCodeRequestUrl authorizationUrl = this._flow.newAuthorizationUrl().setRedirectUri(redirectUri1);
			onAuthorization(authorizationUrl);
			String code = this._receiver.waitForCode();
			// Uses the same callback URL as the authorization request, because the token endpoint
			// compares the two values.
			AuthorizationCodeTokenRequest request = this._flow.newTokenRequest(code).setRedirectUri(redirectUri1);
			// When the flow has no scopes, the token request is sent with no scope list.
			if (this._flow.getScopes() == null || this._flow.getScopes().size() == 0) {
				request.setScopes(null);
			}
			TokenResponse response = request.execute();
			return response;
		} finally {
			// Stopping the receiver in finally releases its listener even when waiting or the
			// token exchange throws.
			this._receiver.stop();
		}
	}

}
