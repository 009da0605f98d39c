/*
 * Checks whether credentials are accepted by sending a GET to a fixed URL through ApiClientBase.
 * The result comes only from the response's successful flag. On failure, the status code and line
 * are kept for getErrorMessage and logged at error. Without a user name, the shared contract
 * authorization is sent.
 */
package com.pelvonia.asteria.monitor.net;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class AuthorizationClient extends ApiClientBase {

	private String				_url 			= null;
	private String 				_errorMessage 	= null;

	public AuthorizationClient(String url) {
		_url = url;
		setHttpMethod(HttpMethod.GET);
	}

	@Override
	protected URL getURL() throws IOException {
		try {
			return new URI(_url).toURL();
		}
		catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	public boolean execute() throws IOException, HttpClientException {
		return execute(null, null, false);
	}

	public boolean execute(boolean clearAuthorization) throws IOException, HttpClientException {
		return execute(null, null, clearAuthorization);
	}

	public boolean execute(String userName, String password) throws IOException, HttpClientException {
		return execute(userName, password, false);
	}

	/**
	 * The message is reset first, so a success after a failed call does not leave old text behind.
	 * showErrorLog is true, so client errors reach the error level.
	 */
	public boolean execute(String userName, String password, boolean clearAuthorization) throws IOException, HttpClientException {
		_errorMessage = null;

		HttpResponse res = doExecute(userName, password, true, clearAuthorization);
		if(res.getSuccessful()) {
			return true;
		}
		else {
			_errorMessage = res.getStatusCode() + " " + res.getStatusLine();
			error(_errorMessage);
			return false;
		}
	}

	public String getErrorMessage() {
		return _errorMessage;
	}
}
