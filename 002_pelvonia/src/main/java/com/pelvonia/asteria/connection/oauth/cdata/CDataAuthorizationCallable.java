/*
 * Wraps a CDataAuthorizationCodeInstalledApp as a Callable, so its blocking getCode call can run
 * as a task whose result is the received authorization code.
 */
package com.pelvonia.asteria.connection.oauth.cdata;

import java.util.concurrent.Callable;

public class CDataAuthorizationCallable implements Callable<String> {

	private CDataAuthorizationCodeInstalledApp _authorizationCodeInstalledApp;

	public CDataAuthorizationCallable(CDataAuthorizationCodeInstalledApp authorizationCodeInstalledApp) {
		_authorizationCodeInstalledApp = authorizationCodeInstalledApp;
	}

	@Override
	public String call() throws Exception {
		return _authorizationCodeInstalledApp.getCode();
	}

}
