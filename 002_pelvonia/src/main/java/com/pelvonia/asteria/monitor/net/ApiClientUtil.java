/*
 * Builds and sends JSON API requests that carry a Base64 user:password Authorization header, using
 * a fresh HTTP client each time. callApi assembles the request in several steps. getHttpHeaders
 * supplies the headers, using explicit credentials when a user name is given. Otherwise it uses a
 * process-wide value built lazily from the contract information and cached in _auth. Connection:
 * close, Content-Length, HTTP/1.1 and zero retries are then set. HLogger adapts the caller's
 * Logger so the client's messages go to debug, or to error when showErrorLog is true.
 */
package com.pelvonia.asteria.monitor.net;

import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.httpclient.HttpVersion;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.util.contract.ContractInformation;
import com.pelvonia.asteria.monitor.util.contract.ContractUtil;
import com.pelvonia.asteria.security.aac.Encrypt;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.network.HttpClientFactory;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class ApiClientUtil {
	
	private static final String	DEFAULT_ENCODING = "utf-8";
	/**
	 * Guarded by the class lock through the synchronized accessors. It stays null if building it
	 * fails, so the next getAuthorization tries again.
	 */
	private static String 		_auth = null;
	
	public synchronized static void clearAuthorization() {
		_auth = null;
	}
	
	/**
	 * Synchronized so concurrent first calls build the value once; generateContractAuthInfo writes
	 * _auth directly and relies on running under this lock.
	 */
	private synchronized static String getAuthorization() {
		if(_auth == null) {
			generateContractAuthInfo();
		}
		return _auth;
	}
	
	private static void generateContractAuthInfo() {
		try {
			ContractInformation info = ContractUtil.getContractInformation();
			_auth = generateAuthorizationValue(info.getUserName(), info.getPassword().getOriginalPassword());
		}
		catch (ResourceException | AACException | ProcessorException e) {
			e.printStackTrace();
		}
	}
	
	private static String generateAuthorizationValue(String userName, String password) {
		// Example: user "adm" and password "pw" give "adm:pw", which is encoded as UTF-8 bytes and
		// then with Encrypt.Base64. The result is the whole Authorization header value, with no
		// scheme prefix.
		String value = userName + ":" + password;
		try {
			return Encrypt.Base64.encode(value.getBytes(DEFAULT_ENCODING));
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM supports, so this branch is not expected; a null here
			// becomes the Authorization header value.
			return null;
		}
	}

	protected static HttpHeaders getHttpHeaders() {
		return getHttpHeaders(null, null);
	}

	protected static HttpHeaders getHttpHeaders(String userName, String password) {
		HttpHeaders headers = new HttpHeaders();
		// The password is only used when userName is non-null; a null userName ignores it and
		// takes the cached contract value.
		headers.addHeader(new HttpHeader("Authorization", (userName == null)? getAuthorization() : generateAuthorizationValue(userName, password)));
		headers.addHeader(new HttpHeader("Content-Type", "application/json; charset=utf-8"));
		return headers;
	}

	protected static HttpClient getHttpClient() {
		HttpClient client = HttpClientFactory.createHttpClient(true, false);
		return client;
	}
	
	public static HttpResponse callApi(HttpMethod method, URL url, byte[] body, boolean followRedirects, boolean bStoreSendHeaders, Logger logger, boolean showErrorLog) throws HttpException, MalformedURLException, IOException {
		return callApi(method, url, body, null, null, followRedirects, bStoreSendHeaders, logger, showErrorLog);
	}

	public static HttpResponse callApi(HttpMethod method, URL url, byte[] body, String userName, String password, boolean followRedirects, boolean bStoreSendHeaders, Logger logger, boolean showErrorLog) throws HttpException, MalformedURLException, IOException {
		
		HttpRequest request = new HttpRequest(method, url);
		request.setBody(body);
		
		HttpHeaders headers = (userName == null)? getHttpHeaders() : getHttpHeaders(userName, password);
		// Closing after each exchange fits the new client created below for every call.
		headers.addHeader(new HttpHeader("Connection", "close"));
		if(body != null) {
			// The raw byte count is used; for example, a 12-byte JSON body sends Content-Length
			// 12.
			headers.addHeader(new HttpHeader("Content-Length", String.valueOf(body.length)));
		}
		request.setHeaders(headers);
		
		request.setHttpVersion(HttpVersion.HTTP_11);
		request.setFollowsRedirects(followRedirects);
		// Set to 0 so the client makes no retries and a failed request is not sent twice.
		request.setApacheRetryCount(0);
	    request.setStoreSendHeaders(bStoreSendHeaders);
		
		HttpClient client = getHttpClient();
		// HLogger is only made when a Logger exists; otherwise execute receives null.
		HLogger log = (logger == null)? null : new HLogger(logger, showErrorLog);
		HttpResponse res = client.execute(request, (HttpLogger)log);
		return res;
	}
	
	/**
	 * Maps HttpLogger levels onto Logger. Both info and debug go to debug. Error goes to error
	 * only when showErrorLog is set and otherwise to debug, which keeps expected failures quiet.
	 */
	protected static class HLogger implements HttpLogger {
		
		private Logger  _logger;
		private boolean _showErrorLog = false;
		
		public HLogger(Logger logger, boolean showErrorLog) {
			_logger = logger;
			_showErrorLog = showErrorLog;
		}
		
		@Override
		public void info(String str) {
			if(_logger != null) {
				_logger.debug(str);
			}
		}
		
		@Override
		public void error(String str) {
			if(_logger != null) {
				if(_showErrorLog) {
					_logger.error(str);
				}
				else {
					_logger.debug(str);
				}
			}
		}
		
		@Override
		public void debug(String str) {
			if(_logger != null) {
				_logger.debug(str);
			}
		}
	}
}
