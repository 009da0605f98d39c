/*
 * Wraps an Apache Commons HttpClient instance and adds credential, proxy, cookie, bearer-token and
 * custom HTTPS socket settings. execute is the entry point: it adds any bearer token, then loops
 * over executeRequest to follow redirects, building a new HttpRequest for each hop. executeRequest
 * builds the host configuration, runs the Apache method with retries, and calls three protected
 * hooks; their order lets subclasses such as HttpClientStream decide when a connection is
 * released. _currentMethod is shared by executeRequest, those hooks and abort, which interrupts
 * whatever method is in flight.
 */
package com.pelvonia.asteria.httpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class HttpClient {
	/**
	 * Underlying Apache client; its state keeps credentials and cookies across calls on this
	 * instance.
	 */
	private org.apache.commons.httpclient.HttpClient client;
	private String token;
	private String proxyHost;
	/**
	 * A proxy is used only when proxyHost is non-null and proxyPort is non-zero.
	 */
	private int proxyPort;

	public HttpClient() {
		client = new org.apache.commons.httpclient.HttpClient();
	}

	/**
	 * Returns null when no credentials match the scope or when the match is not a
	 * username/password credential.
	 */
	public AuthenticationInfo getAuthenticationInfo(String host, int port, String realm) {
		Credentials cred = client.getState().getCredentials(new org.apache.commons.httpclient.auth.AuthScope(host, port, realm));
		if (cred != null && cred instanceof UsernamePasswordCredentials) {
			UsernamePasswordCredentials ucred = (UsernamePasswordCredentials) cred;
			return new AuthenticationInfo(ucred.getUserName(), ucred.getPassword());
		} else
			return null;
	}

	public AuthenticationInfo getAuthenticationInfo(String realm) {
		// A null host and port -1 are the AuthScope wildcards, so this looks up the realm's
		// credentials for any host and port.
		return getAuthenticationInfo(null, -1, realm);
	}

	public void setAuthenticationInfo(String host, int port, String realm,
	                                  AuthenticationInfo authenticationInfo) {
		// 認証優先順を設定。
		List<String> authPrefs = new ArrayList<String>(3);
		authPrefs.add("Basic");
		authPrefs.add("NTLM");
		authPrefs.add("Digest");
		// Every call resets the scheme priority to Basic, then NTLM, then Digest.
		client.getParams().setParameter("http.auth.scheme-priority", authPrefs);
		client.getState().setCredentials(new org.apache.commons.httpclient.auth.AuthScope(host, port, realm),
				new UsernamePasswordCredentials(authenticationInfo.getUsername(),
						authenticationInfo.getPassword()));
	}

	public void setAuthenticationInfo(String realm, AuthenticationInfo authenticationInfo) {
		setAuthenticationInfo(null, -1, realm, authenticationInfo);
	}

	public void setBearerToken(String token) {
		this.token = token;
	}

	public AuthenticationInfo getProxyAuthenticationInfo(String host, int port, String realm) {
		Credentials cred = client.getState().getProxyCredentials(new org.apache.commons.httpclient.auth.AuthScope(host, port, realm));
		if (cred != null && cred instanceof UsernamePasswordCredentials) {
			UsernamePasswordCredentials ucred = (UsernamePasswordCredentials) cred;
			return new AuthenticationInfo(ucred.getUserName(), ucred.getPassword());
		} else
			return null;
	}

	public AuthenticationInfo getProxyAuthenticationInfo(String realm) {
		// The scope is built from the current proxy host and port, so setProxyHost and
		// setProxyPort should come first.
		return getProxyAuthenticationInfo(getProxyHost(), getProxyPort(), realm);
	}

	public void setProxyAuthenticationInfo(String host, int port, String realm,
	                                       AuthenticationInfo proxyAuthenticationInfo) {
		client.getState().setProxyCredentials(new AuthScope(host, port, realm),
				new UsernamePasswordCredentials(proxyAuthenticationInfo.getUsername(),
						proxyAuthenticationInfo.getPassword()));
	}

	public void setProxyAuthenticationInfo(String realm,
	                                       AuthenticationInfo proxyAuthenticationInfo) {
		setProxyAuthenticationInfo(getProxyHost(), getProxyPort(), realm, proxyAuthenticationInfo);
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}


	/**
	 * One value, in milliseconds, serves as both the socket read timeout and the connection
	 * timeout.
	 */
	public void setTimeout(int timeout) {
		client.getParams().setSoTimeout(timeout);
		client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
	}

	// 指定されたSSLSocketFactoryをラップした、独自のSocketFactoryクラス
	private static class MySecureProtocolSocketFactory implements SecureProtocolSocketFactory {
		private javax.net.ssl.SSLSocketFactory factory;

		public MySecureProtocolSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
			this.factory = factory;
		}

		public Socket createSocket(String host, int port)
				throws IOException, UnknownHostException {
			return factory.createSocket(host, port);
		}

		public Socket createSocket(String host, int port,
		                           InetAddress clientHost, int clientPort)
				throws IOException, UnknownHostException {
			return factory.createSocket(host, port, clientHost, clientPort);
		}

		public Socket createSocket(Socket socket, String host, int port,
		                           boolean autoClose)
				throws IOException, UnknownHostException {
			return factory.createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localAddress,
		                           int localPort, HttpConnectionParams params)
				throws IOException, UnknownHostException, ConnectTimeoutException {

			if (params == null) {
				throw new IllegalArgumentException("Parameters may not be null");
			}
			// A zero connection timeout takes the direct path. Otherwise an unconnected socket is
			// bound and then connected with the timeout, so with 5000 the connect gives up after
			// five seconds.
			int timeout = params.getConnectionTimeout();

			if (timeout == 0) {
				return factory.createSocket(host, port, localAddress, localPort);
			} else {
				Socket socket = factory.createSocket();
				SocketAddress remoteAddr = new InetSocketAddress(
						InetAddress.getByName(host), port);
				SocketAddress localAddr = new InetSocketAddress(localAddress, localPort);
				socket.bind(localAddr);
				socket.connect(remoteAddr, timeout);
				return socket;
			}
		}
	}

	/**
	 * SSLセッション開始時の証明書チェックロジックを実装したオブジェクトをSSLSocketFactoryに設定します。
	 */
	public void setSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
		// Affects only this instance: executeRequest uses it for https URIs, whereas
		// registerSSLProtocol replaces the globally registered https protocol.
		_myHttpsProtocol = new Protocol("https", new MySecureProtocolSocketFactory(factory), 443);
	}

	/**
	 * SSLセッション開始時の証明書チェックロジックを実装したオブジェクトをSSLSocketFactoryに設定します。
	 * 本メソッドはJVMの静的情報を変更します。
	 */
	public static void registerSSLProtocol(javax.net.ssl.SSLSocketFactory factory) {

		Protocol.registerProtocol("https", new Protocol("https", new MySecureProtocolSocketFactory(factory), 443));
	}


	// 指定されたリクエストを実際にリモートホストに発行し、レスポンスを取得します。

	private HttpResponse executeRequest(HttpRequest request, LogWrapper log) throws IOException, HttpException {
		org.apache.commons.httpclient.HttpMethod method = null;

		// When the URI has no explicit port, 443 is used for https and 80 for any other scheme.
		boolean isSecure = "https".equals(request.getUri().getProtocol());
		int port = request.getUri().getPort();
		if (port == -1) {
			if (isSecure) port = 443;
			else port = 80;
		}

		org.apache.commons.httpclient.HostConfiguration hc = new org.apache.commons.httpclient.HostConfiguration();
		if (proxyHost != null && proxyPort != 0) {
			hc.setProxy(proxyHost, proxyPort);
		}
		// The instance protocol from setSSLSocketFactory takes precedence for https; otherwise the
		// scheme name is resolved through the registered protocols.
		if (isSecure && _myHttpsProtocol != null) {
			hc.setHost(request.getUri().getHost(), port, _myHttpsProtocol);
		} else {
			hc.setHost(request.getUri().getHost(), port, request.getUri().getProtocol());
		}

		if (proxyHost != null && proxyPort != 0)
			log.info("Starting client session to " + request.getUri().toExternalForm() + " with proxy " + proxyHost + ":" + proxyPort);
		else
			log.info("Starting client session to " + request.getUri().toExternalForm() + " with no proxy");


		// attempt counts the retries already made, so a retry count of 2 allows up to three
		// executions.
		int attempt = 0;
		// 2つの例外が発生しうるので別変数で保持可能としておく
		org.apache.commons.httpclient.HttpException caughtHttpException = null;
		IOException caughtIOException = null;


		while (true) {
			try {
				method = request.getApacheMethod();

				doBeforeExecuteMethod();
				_currentMethod = method; // 終了チェックを行うために保持しておきます。
				client.executeMethod(hc, method);
				outputDebugLog(request.getUri().toString(), method, log);

				// 送信データログ設定用のロジック(リターンしない)
				if (request.isStoreSendHeaders()) {
					// Stores the request line, each header in external form and a closing blank
					// CRLF in the request for later inspection. The request line uses the absolute
					// URL form when a proxy is configured.
					Header[] headers = method.getRequestHeaders();
					StringBuilder buf = new StringBuilder();
					buf.append(generateRequestLine(proxyHost != null && proxyPort != 0, method.getName(),
							request.getUri(), method.getPath(),
							method.getQueryString(), ((HttpMethodBase) method).getEffectiveVersion().toString()
					));

					for (int i = 0; i < headers.length; i++) {
						String s = headers[i].toExternalForm();
						buf.append(s);
					}
					buf.append("\r\n");
					request.setSendHeaders(buf.toString());
				}

				HttpResponse ret = createResponse(request, method);
				// In the base class this releases the connection as soon as the response object
				// exists; HttpClientStream overrides it to keep the connection open.
				doAfterCreateResponse();
				return ret;
			} catch (org.apache.commons.httpclient.HttpException ex) {
				caughtHttpException = ex;
			} catch (IOException ex) {
				caughtIOException = ex;
			} finally {
				// Runs on both success and failure; the base class clears _currentMethod here, so
				// abort has nothing to interrupt once the call ends.
				doExecuteFinally();
			}
			// 例外発生時のみ到達、リトライ実施判断 上記catch節ではthrowしてはいけない
			if (attempt >= request.getRetryCount()) {
				// A protocol error caught on any attempt takes precedence over I/O errors, and it
				// is rethrown as this package's HttpException carrying only its message.
				if (caughtHttpException != null) {
					throw new HttpException(caughtHttpException.getMessage());
				} else {
					throw caughtIOException;
				}
			}
			++attempt;
			// After a failure, the base finally step has already cleared _currentMethod, so in the
			// base class this call releases nothing; HttpClientStream releases the previous method
			// in doBeforeExecuteMethod instead.
			doAfterCreateResponse();
		}
	}

	private void outputDebugLog(String uri, org.apache.commons.httpclient.HttpMethod method, LogWrapper log) throws URIException {
		StringBuilder logMessage = new StringBuilder();
		logMessage.append("Method:").append(method.getName()).append("\r\n");
		logMessage.append("URI:").append(uri).append("\r\n");

		Header[] headers = method.getRequestHeaders();
		if (headers.length > 0) {
			logMessage.append("Header:");
		}

		for (int i = 0; i < headers.length; i++) {
			Header header = headers[i];
			// 認証情報はログに出力しない
			String name = header.getName();
			// Header names are compared case-insensitively, and the values of both credential
			// headers are replaced by asterisks.
			boolean secret = "Authorization".equalsIgnoreCase(name) || "Proxy-Authorization".equalsIgnoreCase(name);
			logMessage.append(name).append("=").append(secret ? "***" : header.getValue()).append("\r\n");
		}

		log.debug(logMessage.toString());
	}


	/**
	 * Hook run before each attempt; it is empty here, and HttpClientStream overrides it to release
	 * the previous method.
	 */
	protected void doBeforeExecuteMethod() {
	}

	protected void doAfterCreateResponse() {
		if (_currentMethod != null)
			_currentMethod.releaseConnection();
	}

	protected void doExecuteFinally() {
		if (_currentMethod != null)
			_currentMethod = null;
	}

	/**
	 * Factory hook that lets subclasses return a different HttpResponse type for the same method
	 * and request.
	 */
	protected HttpResponse createResponse(HttpRequest request, org.apache.commons.httpclient.HttpMethod method) {
		return new HttpResponse(method, request);
	}


	public HttpResponse execute(HttpRequest request, HttpLogger logger) throws IOException, HttpException, MalformedURLException {
		HttpRequest req = request;

		// The header is added to the caller's own request object before the first hop.
		if (token != null) {
			req.getHeaders().addHeader(new HttpHeader("Authorization", "Bearer " + token));
		}
		LogWrapper log = new LogWrapper(logger);
		int redirects = 0;

		while (true) {
			HttpResponse response = executeRequest(req, log);
			// Copies the latest hop's recorded headers back, so after redirects the caller's
			// request shows what the final hop sent.
			request.setSendHeaders(req.getSendHeaders());
			// Only 301, 302, 303 and 307 are followed, and only with redirects enabled; any other
			// status is returned as it is.
			if (!request.getFollowsRedirects()
					|| !(response.getStatusCode() == 301
					|| response.getStatusCode() == 302
					|| response.getStatusCode() == 303
					|| response.getStatusCode() == 307)) {
				return response;
			}

			HttpHeader locationHeader = response.getHeaders().getHeader("Location");
			if (locationHeader == null) {
				return response;
			}
			URL locationUri;
			try {
				locationUri = new URL(req.getUri(), new URI(locationHeader.getValue()).toString());
			} catch (URISyntaxException | IllegalArgumentException ex) {
				// URIの構文エラー
				throw new IOException(ex);
			}
			// A redirect back to the URL just requested, or a chain of more than 20 redirects, is
			// treated as a loop.
			if (locationUri.equals(req.getUri()) || ++redirects > 20) {
				throw new HttpException("Redirection loop detected");
			}

			log.info("Redirecing from " + req.getUri().toExternalForm() + " to " + locationUri.toExternalForm());

			// The previous body is carried to every hop, whatever the redirect status.
			HttpRequest newReq = new HttpRequest(req, locationUri);
			newReq.setBody(req.getBody());
			req = newReq;
		}
	}

	/**
	 * Executes an HTTP request
	 * リダイレクトからのフォールバック等を行います
	 *
	 * @param request HTTPリクエスト
	 * @return HTTPレスポンス
	 * @throws IOException
	 * @throws HttpException
	 * @throws MalformedURLException
	 */
	public HttpResponse execute(HttpRequest request) throws IOException, HttpException, MalformedURLException {
		return execute(request, null);
	}

	public CookieHolder getCookies() {
		// Wraps the cookie array from the client state in a holder that setCookies can later
		// unwrap.
		return new ApacheCookieHolder(this.client.getState().getCookies());
	}

	public org.apache.commons.httpclient.Cookie[] getApacheCookies() {
		return this.client.getState().getCookies();
	}

	public void setCookies(CookieHolder cookies) {
		if (cookies == null) {
			return;
		}

		org.apache.commons.httpclient.HttpState state = this.client.getState();
		// Only holders returned by getCookies work here, since any other CookieHolder fails the
		// cast; expired cookies are purged after the merge.
		state.addCookies(((ApacheCookieHolder) cookies).cookies);
		state.purgeExpiredCookies();
	}

	public void setApacheCookies(org.apache.commons.httpclient.Cookie[] cookies) {
		if (cookies == null) {
			return;
		}

		org.apache.commons.httpclient.HttpState state = this.client.getState();
		state.addCookies(cookies);
		state.purgeExpiredCookies();
	}

	// 実行中のリクエストを中断します。
	public void abort() {
		if (_currentMethod != null) {
			try {
				_currentMethod.abort();
			} catch (NullPointerException ex) {
				// 何もしない。前処理と同期してない
			}
		}
	}

	// 独自SSLプロトコル
	private Protocol _myHttpsProtocol = null;
	// 現在処理中のリクエストを保持するためのオブジェクトです。
	protected org.apache.commons.httpclient.HttpMethod _currentMethod = null;

	private class ApacheCookieHolder implements CookieHolder {
		private org.apache.commons.httpclient.Cookie[] cookies;

		public ApacheCookieHolder(Cookie[] cookies) {
			this.cookies = cookies;
		}
	}

	private static String generateRequestLine(boolean bAbsolute,
	                                          String name, URL url, String requestPath,
	                                          String query, String version) {
		StringBuilder buf = new StringBuilder();
		buf.append(name);
		buf.append(" ");

		if (bAbsolute) {
			buf.append(url.getProtocol());
			buf.append("://");
			buf.append(url.getHost());
			Protocol protocol = Protocol.getProtocol(url.getProtocol());
			if (url.getPort() != -1 && (protocol == null || url.getPort() != protocol.getDefaultPort())) {
				buf.append(":");
				buf.append(url.getPort());
			}
		}
		// A null path becomes '/', and in absolute form a missing leading slash is added.
		if (requestPath == null) {
			buf.append("/");
		} else {
			if (bAbsolute && !requestPath.startsWith("/")) {
				buf.append("/");
			}
			buf.append(requestPath);
		}
		if (query != null) {
			// A '?' is inserted unless the query already starts with one.
			if (query.indexOf("?") != 0) {
				buf.append("?");
			}
			buf.append(query);
		}

		buf.append(" ");
		buf.append(version);
		buf.append("\r\n");

		return buf.toString();
	}
}
