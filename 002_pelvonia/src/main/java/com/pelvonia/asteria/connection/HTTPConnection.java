/*
 * Wraps an HTTP connection definition as a factory for ready-configured HTTP and SOAP clients
 * rather than as a live link: open, close and the session hooks do nothing, and isAlive is always
 * false. getHTTPClient builds a client from the entry's URL, timeout, proxy flag, basic
 * credentials, optional OAuth bearer token and SSL settings. getSOAPClient does the same for a
 * SOAP client and reads the proxy settings itself. test sends a single GET through getHTTPClient
 * and reports the status line.
 */
package com.pelvonia.asteria.connection;

import com.google.api.client.auth.oauth2.Credential;
import com.pelvonia.asteria.connection.oauth.OAuthUtil;
import com.pelvonia.asteria.flowlibrary2.FlowException;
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

import javax.net.ssl.SSLContext;

public class HTTPConnection extends AbstractConnection
{
  public HTTPConnection( ConnectionEntry entry )
  {
    super( entry );
  }

  public void open() throws ConnectionException
  {
    // 何もしない。このコネクションは単純にunconnectableプロパティを持つためのコネクション
  }

  public void close() throws ConnectionException
  {
    // 何もしない。このコネクションは単純にunconnectableプロパティを持つためのコネクション
  }

  /**
   * コネクションが生きているかどうかを返す
   */
  public boolean isAlive()
  {
    // これは常にfalse。このコネクションは単純にunconnectableプロパティを持つためのコネクション
    return false;
  }

  /**
   * Get HTTP client object from HTTPConnection object
   * @return HTTPClient
   */
   public HttpClient getHTTPClient(HomeUserStore homeUserStore) throws FlowException, ConnectionException {
    HTTPConnectionEntry entry = (HTTPConnectionEntry)getEntry();
    // The scheme is detected by a case-insensitive "https" prefix on the configured URL; it picks
    // both the client kind and whether SSL setup runs below.
    boolean isHttps = entry.getURL().toLowerCase().startsWith("https");
    HttpClient ret = HttpClientFactory.createHttpClient(isHttps);
    ret.setTimeout(entry.getTimeout());
    if(entry.isDontUseSystemProxySettings()) {
      // A null proxy host drops the system proxy for this client only.
      ret.setProxyHost(null);
    }
    // Basic credentials are set only when both user and password are non-empty, so a user with an
    // empty password sends none.
    if(entry.getUsername().length() > 0 && entry.getPassword().length() > 0) {
      ret.setAuthenticationInfo(null, new AuthenticationInfo(entry.getUsername(), entry.getPassword()));
    }
    if(entry.doOAuthAuthentication()) {
      try {
        Credential credential = OAuthUtil.loadCredential(entry);
        // The token is refreshed on every client build, and the access token is attached as a
        // bearer token only when the entry asks for bearer authentication. An IOException from
        // loading or refreshing becomes a FlowException.
        credential.refreshToken();
        if(entry.isBearerAuthentication()) {
          ret.setBearerToken(credential.getAccessToken());
        }
      }
      catch(IOException ex) {
        throw new FlowException(ex);
      }
    }
    if(isHttps) {
      try {
        SSLClientManager mgr;
        // Without a HomeUserStore the default client manager is used; with one, the store and the
        // entry's client certificate alias select the manager. An SSLManagerException is ignored,
        // leaving the socket factory that HttpClientFactory gave the client.
        if (homeUserStore == null) {
          mgr = SSLManager.getSSLClientManager(false);
        }
        else {
          mgr = SSLManager.getSSLClientManager(homeUserStore, entry.getClientCertAlias());
        }
        if(mgr != null) {
          ret.setSSLSocketFactory(mgr.getSSLSocketFactory());
        }
      }
      catch(SSLManagerException e) {
      }
    }
    return ret;
   }

   public HttpClient getHTTPClient() throws FlowException, ConnectionException {
     return getHTTPClient(null);
    }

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
				// SSLManager is looked up by reflection. When the class is absent,
				// SSL.getSSLClientManager is used instead; any other failure is logged and leaves
				// mgr null, so no SSL context is set.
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
				// The SOAP transport opens its sockets from the default SSL context.
				SSLContext.setDefault(mgr.getSSLContext());
			}
		}

		//プロキシの設定もする
		if (!entry.isDontUseSystemProxySettings()) {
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

		ret.setTimeout(entry.getTimeout());
		return ret;
	}
    
    public String getURL()
    {
    	HTTPConnectionEntry entry =(HTTPConnectionEntry)getEntry();
    	return entry.getURL();
    }
    
    // ===================== for AbstractConnection
    
    public void init( ConnectionContext context ) throws ConnectionException
    {
    }
    
  	public void term( ConnectionContext context ) throws ConnectionException
    {
    }
    
  	public void commit( ConnectionContext context ) throws ConnectionException
    {
    }

  	public void rollback( ConnectionContext context ) throws ConnectionException
    {
    }

  	/**
   	* セッション内でこのコネクションを初めて用いる際に呼ばれる
    *
    * @param context 実行中のコンテキスト
    */
  	public void reset( ConnectionContext context ) throws ConnectionException {
  	}

    public TestResult test()
    {
      return test(null);
    }

    public TestResult test(final Object userInfo)
    {
      try
      {
        HTTPConnectionEntry entry = (HTTPConnectionEntry) getEntry();
        HomeUserStore homeUserStore = null;
        HttpClient client;
        // A HomeUserStore passed as userInfo enables the client certificate path; any other
        // object, or null, tests with the default client.
        if(userInfo != null && userInfo instanceof HomeUserStore) {
          homeUserStore = (HomeUserStore)userInfo;          
          client = getHTTPClient(homeUserStore);
        }
        else {
          client = getHTTPClient();          
        }

        String enc = entry.getURLEncoding();
        String url = entry.getURL();
        
        if ( enc != null && enc.length() > 0 )
        {
          try
          {
            // Re-encoding the name through itself checks that the charset is supported; an unknown
            // name returns a failed result before any request is sent.
            enc = new String( enc.getBytes(), enc );
          }
          catch (UnsupportedEncodingException ex)
          {
            return new TestResult(ex);
          }
        }

        HttpVersion httpVersion = HttpVersion.HTTP_11;
        HttpHeaders headers = new HttpHeaders();

        HttpRequest request = new HttpRequest(HttpMethod.GET, Idn.getURL(url), enc);
        request.setHttpVersion(httpVersion);
        // Retries are turned off so the test reflects one attempt; redirects are followed, so the
        // status line is that of the final response.
        request.setRetryCount(0);
        request.setApacheRetryCount(0);
        request.appendHeaders(headers);
        request.setFollowsRedirects(true);
        HttpResponse response = client.execute(request);

        // Any response counts as success, including an error status such as 404; only exceptions
        // produce a failed result.
        TestResult ret = new TestResult(true);

        ret.addParam(TestParam.HTTP_STATUS_LINE, response.getStatusLine());

        return ret;
      }
      catch (HttpException | IOException | FlowException | ConnectionException ex )
      {
        return new TestResult(ex);
      }
    }
}
