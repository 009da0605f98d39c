/*
 * Wraps one OAuth authorization run as a Callable, so an executor can run it and hand back the
 * resulting token response.
 */
package com.pelvonia.asteria.connection.oauth;

import com.google.api.client.auth.oauth2.TokenResponse;

import java.util.concurrent.Callable;

public class AuthorizationCallable implements Callable<TokenResponse> {

	
	private AuthorizationCodeInstalledApp _authorizationCodeInstalledApp;
	
	public AuthorizationCallable(AuthorizationCodeInstalledApp authorizationCodeInstalledApp) {
		this._authorizationCodeInstalledApp = authorizationCodeInstalledApp;
	}
	@Override
	public TokenResponse call() throws Exception {
		// The user id is the fixed value "user".
		TokenResponse result = this._authorizationCodeInstalledApp.getAuthorizationCode("user");
		return result;
	}

}
