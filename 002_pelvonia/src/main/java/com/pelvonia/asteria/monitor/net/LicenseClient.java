/*
 * Fetches a license key as JSON with a GET to a fixed URL, always sending the shared contract
 * authorization. On success the body is decoded as UTF-8, logged at debug and parsed into
 * LicenseKey, whose key is returned. On failure null is returned and the status is kept for
 * getErrorMessage.
 */
package com.pelvonia.asteria.monitor.net;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.monitor.util.json.LicenseKey;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class LicenseClient extends ApiClientBase {

	private String				_url 			= null;
	private String 				_errorMessage 	= null;

	public LicenseClient(String url) {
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

	public String execute() throws IOException, HttpClientException {
		return execute(false);
	}

	public String execute(boolean clearAuthorization) throws IOException, HttpClientException {
		_errorMessage = null;
		
		HttpResponse res = doExecute(true, clearAuthorization);
		if(res.getSuccessful()) {
			byte[] body = res.getBody();
			if(body == null) {
				// A successful status with no body throws the response's recorded exception
				// instead of parsing.
				throw res.getLastException();
			}
			
			String json = new String(body, DEFAULT_CHARSET);
			debug(json);
			
			LicenseKey licenseKey = _gson.fromJson(json, LicenseKey.class);
			return licenseKey.key;
		}
		else {
			_errorMessage = res.getStatusCode() + " " + res.getStatusLine();
			error(_errorMessage);
			return null;
		}
	}

	public String getErrorMessage() {
		return _errorMessage;
	}
}
