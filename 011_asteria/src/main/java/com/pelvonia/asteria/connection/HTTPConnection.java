/*
 * Wraps an HTTP connection entry as a builder of client objects rather than a held connection: the
 * pool and transaction callbacks do nothing and isAlive returns false. getHTTPClient builds an
 * HttpClient from the entry's URL scheme, timeout, proxy choice, basic-auth credentials and an SSL
 * socket factory. getSOAPClient builds a SOAPClient from the same entry settings, taking proxy
 * details from ProxyManager. test sends a GET through an HttpClient and reports the response
 * status line.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.httpclient.AuthenticationInfo;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.httpclient.HttpVersion;
import com.pelvonia.asteria.security.ssl.SSL;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.pelvonia.asteria.soap.SOAPClient;
import com.pelvonia.asteria.util.Idn;
import com.pelvonia.asteria.util.network.HttpClientFactory;
import com.pelvonia.asteria.util.network.ProxyManager;
import com.pelvonia.asteria.util.network.SSLManager;
import com.pelvonia.asteria.util.network.SSLManagerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

import org.apache.soap.util.net.SSLUtils;

/**
 * HTTPコネクションを表すクラスです。
 *
 */
public class HTTPConnection extends AbstractConnection {

	/**
	 * コンストラクタです．
	 * 
	 * @param entry コネクションエントリ
	 */
	public HTTPConnection(ConnectionEntry entry) {
		super(entry);
	}

	//----------------------------------------
	//connectionpool using methods
	//----------------------------------------
	@Override
	public void open() throws ConnectionException {

	}
	@Override
	public void close() throws ConnectionException {

	}
	@Override
	public boolean isAlive() {
		// Nothing is kept open, so there is no live connection to report.
		return false;
	}

	/**
	 * HTTPClient オブジェクトを返します．
	 * @return HTTPClient オブジェクト
	 */
	public HttpClient getHTTPClient(HomeUserStore userStore) {
		HTTPConnectionEntry entry = (HTTPConnectionEntry) this.getEntry();

		boolean isHttps = entry.getURL().toLowerCase().startsWith("https");
		HttpClient ret = HttpClientFactory.createHttpClient(isHttps);
		ret.setTimeout((int) entry.getTimeout());

		//プロキシの設定もする
		if (entry.isDontUseSystemProxySettings()) {
			// Opting out only clears the proxy host; otherwise the client keeps whatever proxy the
			// factory gave it.
			ret.setProxyHost(null);
		}

		//Basic認証ユーザーの指定
		if (entry.getUsername().length() > 0
			&& entry.getPassword().length() > 0) {
			// Credentials are set only when both user and password are non-empty; a user with an
			// empty password sends none.
			ret.setAuthenticationInfo(null, new AuthenticationInfo(entry
					.getUsername(), entry.getPassword()));
		}
		if (isHttps) {
			try {
				// Without a user store the system-level SSL manager is used; with one, the entry's
				// client certificate alias picks the certificate. On SSLManagerException or a null
				// manager, the client keeps its default socket factory.
				SSLClientManager mgr = (userStore == null) ? SSLManager.getSSLClientManager(false)
						: SSLManager.getSSLClientManager(userStore, entry.getClientCertAlias());
				if (mgr != null) {
					ret.setSSLSocketFactory(mgr.getSSLSocketFactory());
				}
			} catch (SSLManagerException ex) {
				//NOP
			}
		}
		return ret;
	}

	/**
	 * HTTPClient オブジェクトを返します．
	 * @return HTTPClient オブジェクト
	 */
	public HttpClient getHTTPClient() {
		return getHTTPClient(null);
	}
	/**
	 * SOAPClient オブジェクトを返します．
	 * @return SOAPClient オブジェクト
	 */
	public SOAPClient getSOAPClient() {
		HTTPConnectionEntry entry = (HTTPConnectionEntry) this.getEntry();

		String url = entry.getURL();
		boolean bSSL = url.toLowerCase().startsWith("https");

		SOAPClient ret = new SOAPClient(url);

		//Basic認証ユーザーの指定
		if (entry.getUsername().length() > 0
			&& entry.getPassword().length() > 0) {
			ret.setUsername(entry.getUsername());
			ret.setPassword(entry.getPassword());
		}

		if (bSSL) {
			SSLClientManager mgr = null;
			try {
				// SSLManager is looked up by name. If it is present, its no-argument
				// getSSLClientManager is called reflectively and any failure is logged, leaving
				// mgr null. If the class is absent, SSL.getSSLClientManager is used instead.
				Class sslManager = Class.forName("com.pelvonia.asteria.util.network.SSLManager");
				//SSLManagerがパスに含まれているなら使う
				try {
					Method getSSLClientManager = sslManager.getMethod(
						"getSSLClientManager", (Class[]) null);
					mgr = (SSLClientManager) getSSLClientManager.invoke(null,
						(Object[]) null);
				} catch (Exception e) {
					ConnectionManager.getLogger().error(e.getMessage(), e);
				}
			} catch (ClassNotFoundException e) {
				//含まれていないなら普通にSSL.getSSLClientManager()を読んでみる
				mgr = SSL.getSSLClientManager();
			}

			if (mgr != null) {
				// The socket factory goes through the static SSLUtils call, not through ret.
				SSLUtils.setSSLSocketFactory(mgr.getSSLSocketFactory());
			}
		}

		//プロキシの設定もする
		if (!entry.isDontUseSystemProxySettings()) {
			// The proxy is chosen by scheme. It is applied only when its host is non-empty, and
			// proxy credentials only when the proxy user is non-empty.
			ProxyManager.ProxyInfo info = bSSL ? ProxyManager.getHttpsProxy() : ProxyManager
				.getHttpProxy();
			if (info != null && info.proxyHost != null
				&& info.proxyHost.length() > 0) {
				ret.setProxyHost(info.proxyHost);
				ret.setProxyPort(info.proxyPort);
				if (info.proxyUser != null && info.proxyUser.length() > 0) {
					ret.setProxyUsername(info.proxyUser);
					ret.setProxyPassword(info.proxyPassword);
				}
			}
		}

		ret.setTimeout((int) entry.getTimeout());
		return ret;
	}

	/**
	 * URL を返します．
	 * @return URL
	 */
	public String getURL() {
		return ((HTTPConnectionEntry) this.getEntry()).getURL();
	}

	//----------------------------------------
	//connectionmanager controll methods
	//----------------------------------------
	@Override
	public void init(ConnectionContext context) throws ConnectionException {

	}
	@Override
	public void term(ConnectionContext context) throws ConnectionException {

	}
	@Override
	public void commit(ConnectionContext context) throws ConnectionException {

	}
	@Override
	public void rollback(ConnectionContext context) throws ConnectionException {

	}
	@Override
	public void reset(ConnectionContext context) throws ConnectionException {

	}

	@Override
	public TestResult test() {
		return this.test(null);
	}

	@Override
	public TestResult test(Object obj) {

		HTTPConnectionEntry entry = (HTTPConnectionEntry) this.getEntry();

		HttpClient client = null;
		// Anything other than a HomeUserStore, including null, leads to the system-level SSL
		// setup.
		if (obj == null || !(obj instanceof HomeUserStore)) {
			client = this.getHTTPClient();
		} else {
			client = this.getHTTPClient((HomeUserStore) obj);
		}

		String enc = entry.getURLEncoding();
		String url = entry.getURL();
		if (enc != null && enc.length() > 0) {
			try {
				// Decoding the name's bytes with the named charset checks that the charset is
				// supported. An unknown name becomes a failed TestResult instead of an exception.
				enc = new String(enc.getBytes(), enc);
			} catch (UnsupportedEncodingException ex) {
				return new TestResult(ex);
			}
		}

		//HTTP/1.0を使用する
		HttpVersion httpVersion = HttpVersion.HTTP_10;
		//接続テストなので、ヘッダなし
		HttpHeaders headers = new HttpHeaders();
		//リクエストを作成し、実行
		try {
			// The request uses HTTP/1.0, no extra headers and follows redirects. Any response
			// returned by execute counts as success, with its status line attached.
			HttpRequest request = new HttpRequest(HttpMethod.GET, Idn.getURL(url), enc);
			request.setHttpVersion(httpVersion);
			request.appendHeaders(headers);
			request.setFollowsRedirects(true);
			HttpResponse response = client.execute(request);
			TestResult ret = new TestResult(true);
			ret.addParam(TestParam.HTTP_STATUS_LINE, response.getStatusLine());
			return ret;
		} catch (HttpException ex) {
			//HTTPエラーを返す
			return new TestResult(ex);
		} catch (IOException ex) {
			return new TestResult(ex);
		}
	}
}
