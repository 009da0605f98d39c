/*
 * Implements the Google client's VerificationCodeReceiver with the JDK's built-in HTTP server, so
 * the authorization server can redirect the browser back to this machine. getRedirectUri starts
 * the server the first time it is called and reports a URI with the port actually bound. The
 * handler runs on the server's thread, stores the code or error from the query string and releases
 * a semaphore. waitForCode blocks on that semaphore and then returns what was stored. stop also
 * releases the semaphore and shuts the server down.
 */
package com.pelvonia.asteria.connection.oauth;

import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;

/**
 * Receives the authorization code on a small local HTTP server. The server listens on the
 * configured host and port and answers only on the callback path; getRedirectUri starts it,
 * waitForCode blocks until the authorization server redirects there, stop closes it.
 */
public class LocalServerReceiver2 implements VerificationCodeReceiver {

	private static final String LOCALHOST = "localhost";
	private static final String CALLBACK_PATH = "/Callback";

	private final String _host;
	private final int _port;
	private final String _callbackPath;

	/**
	 * Starts with no permits, so each release from handle or stop lets exactly one acquire in
	 * waitForCode through.
	 */
	private final Semaphore _waitUnlessSignaled = new Semaphore(0);
	private HttpServer _server;
	/**
	 * These fields are written on the server's thread and read on the waiting thread; volatile
	 * makes the writes visible there.
	 */
	private volatile String _code;
	private volatile String _error;

	LocalServerReceiver2(String host, int port, String callbackPath) {
		_host = host;
		_port = port;
		_callbackPath = callbackPath;
	}

	@Override
	public synchronized String getRedirectUri() throws IOException {
		if (_server == null) {
			// A negative port becomes 0, so the system picks a free port; a backlog of 0 asks for
			// the system default.
			_server = HttpServer.create(new InetSocketAddress(_host, _port < 0 ? 0 : _port), 0);
			_server.createContext(_callbackPath, this::handle);
			_server.start();
		}
		return "http://" + _host + ":" + _server.getAddress().getPort() + _callbackPath;
	}

	@Override
	public String waitForCode() throws IOException {
		// The wait is uninterruptible, so an interrupt does not end it; only handle or stop can.
		_waitUnlessSignaled.acquireUninterruptibly();
		if (_error != null) {
			// If the redirect carried both an error and a code, the error wins.
			throw new IOException("User authorization failed (" + _error + ")");
		}
		return _code;
	}

	@Override
	public synchronized void stop() throws IOException {
		// Releases a waiting waitForCode, which then returns null.
		_waitUnlessSignaled.release();
		if (_server != null) {
			_server.stop(0);
			_server = null;
		}
	}

	public String getHost() {
		return _host;
	}

	public int getPort() {
		return _port;
	}

	public String getCallbackPath() {
		return _callbackPath;
	}

	private void handle(HttpExchange exchange) throws IOException {
		// HttpServer matches contexts by path prefix, so a path such as /Callback/x also reaches
		// this handler and is refused here with a 404 and no body.
		if (!_callbackPath.equals(exchange.getRequestURI().getPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String query = exchange.getRequestURI().getRawQuery();
		// Each callback overwrites both fields, so a second redirect replaces the result of the
		// first.
		_code = getParameter(query, "code");
		_error = getParameter(query, "error");
		byte[] body = ("<html><head><title>OAuth 2.0 Authentication</title></head><body>"
				+ (_error == null ? "Received verification code. You may now close this window."
						: "Authorization failed.")
				+ "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
		// The release comes only after the page has been sent, so the browser has its answer
		// before waitForCode returns.
		_waitUnlessSignaled.release();
	}

	private static String getParameter(String query, String name) throws UnsupportedEncodingException {
		if (query == null) {
			return null;
		}
		// The first pair whose decoded key matches wins: "a=1&code=x%2By" gives "x+y", a bare
		// "code" gives "", and no match gives null.
		for (String pair : query.split("&")) {
			int idx = pair.indexOf('=');
			String key = idx < 0 ? pair : pair.substring(0, idx);
			if (URLDecoder.decode(key, "UTF-8").equals(name)) {
				return idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
			}
		}
		return null;
	}

	/**
	 * Builder; host defaults to "localhost", port to -1 (any free port), path to "/Callback".
	 */
	public static final class Builder {
		private String _host = LOCALHOST;
		private int _port = -1;
		private String _callbackPath = CALLBACK_PATH;

		public Builder setHost(String host) {
			_host = host;
			return this;
		}

		public Builder setPort(int port) {
			_port = port;
			return this;
		}

		public Builder setCallbackPath(String callbackPath) {
			_callbackPath = callbackPath;
			return this;
		}

		public LocalServerReceiver2 build() {
			return new LocalServerReceiver2(_host, _port, _callbackPath);
		}
	}
}
