/*
 * Holds the request settings shared by the monitor's API clients and sends them through
 * ApiClientUtil.callApi. A subclass supplies the target URL through getURL and changes method,
 * body, redirect and header-storing flags with the protected setters, usually in its constructor.
 * doExecute may first drop the cached authorization, then runs the initExecute hook and passes the
 * current settings, plus an optional user name and password, to callApi. The logging helpers
 * forward to an optional Logger; with none set they do nothing and report the level as disabled.
 */
package com.pelvonia.asteria.monitor.net;

import com.google.gson.Gson;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.log.Logger;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ApiClientBase {
	
	/**
	 * Defaults to POST; the GET clients in this package switch it in their constructors.
	 */
	private HttpMethod		_httpMethod			= HttpMethod.POST;
	private boolean			_bStoreSendHeaders	= false;
	private boolean			_followRedirects	= true;
	protected static final Charset DEFAULT_CHARSET	= StandardCharsets.UTF_8;
	private Logger			_logger				= null;
	/**
	 * Passed to callApi as is; null sends no body and no Content-Length header.
	 */
	private byte[]			_data;
	protected static final Gson _gson = new Gson();
	
	public ApiClientBase() {}
	
	public void setLogger(Logger value) {
		_logger = value;
	}
	
	protected boolean isDebugEnabled() {
		return (_logger != null)? _logger.isDebugEnabled() : false;
	}
	
	protected void debug(String msg) {
		debug(msg, null);
	}
	
	protected void debug(String msg, Throwable t) {
		if(_logger != null)
			_logger.debug(msg, t);
	}
	
	protected boolean isInfoEnabled() {
		return (_logger != null)? _logger.isInfoEnabled() : false;
	}

	protected void info(String msg) {
		if(_logger != null)
			_logger.info(msg);
	}
	
	protected boolean isErrorEnabled() {
		return (_logger != null)? _logger.isErrorEnabled() : false;
	}
	
	protected void error(String msg) {
		error(msg, null);
	}
	
	protected void error(String msg, Throwable t) {
		if(_logger != null)
			_logger.error(msg, t);
	}
	
	protected abstract URL getURL() throws IOException;
	
	private HttpMethod getHttpMethod() { return _httpMethod; }
	
	protected void setHttpMethod(HttpMethod method) {
		_httpMethod = method;
	}
	
	protected void setRequestBody(byte[] data) {
		_data = data;
	}
	
	protected void setFollowRedirects(boolean value) {
		_followRedirects = value;
	}

	protected void setStoreSendHeaders(boolean value) {
		_bStoreSendHeaders = value;
	}
	
	private byte[] getRequestBody() {
		return _data;
	}
	
	/**
	 * Runs just before getURL and getRequestBody are read, so a subclass can prepare the URL or
	 * body here.
	 */
	protected void initExecute() {}
	
	protected HttpResponse doExecute(boolean showErrorLog) throws IOException, HttpClientException {
		return doExecute(showErrorLog, false);
	}
	
	protected HttpResponse doExecute(boolean showErrorLog, boolean clearAuthorization) throws IOException, HttpClientException {
		return doExecute(null, null, showErrorLog, clearAuthorization);
	}

	/**
	 * A null userName makes callApi use the shared contract authorization. clearAuthorization
	 * drops that cached value even when explicit credentials are given, so later calls rebuild it.
	 */
	protected HttpResponse doExecute(String userName, String password, boolean showErrorLog, boolean clearAuthorization) throws IOException, HttpClientException {
		if(clearAuthorization) {
			ApiClientUtil.clearAuthorization();
		}
		initExecute();
		return ApiClientUtil.callApi(getHttpMethod(), getURL(), getRequestBody(), userName, password, _followRedirects, _bStoreSendHeaders, _logger, showErrorLog);
	}
}
