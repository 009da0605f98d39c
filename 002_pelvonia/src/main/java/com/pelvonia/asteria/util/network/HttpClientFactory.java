/*
 * Builds HTTP clients that use the shared SSL and proxy settings. The createHttpClient and
 * createHttpClientStream overloads construct a client and pass it to setClientProperties. That
 * method installs an SSL socket factory from SSLManager when forSSL is set, then copies host, port
 * and credentials from ProxyManager's HTTPS or HTTP record. createCommonsHttpClient instead
 * returns a Commons HttpClient whose executeMethod picks the proxy for each request from the URI
 * scheme.
 */
package com.pelvonia.asteria.util.network;

import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.httpclient.AuthenticationInfo;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpClientStream;
import com.pelvonia.asteria.security.ssl.SSLClientManager;

import java.io.IOException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

public class HttpClientFactory {

   public static HttpClient createHttpClient(boolean forSSL) {
      return createHttpClient(forSSL, false, null, null);
   }

   public static HttpClient createHttpClient(boolean forSSL, boolean initializeAlways) {
      return createHttpClient(forSSL, initializeAlways, null, null);
   }

   /**
    * HttpClientStream goes through the same setClientProperties as HttpClient, so both get
    * identical SSL and proxy setup.
    */
   public static HttpClientStream createHttpClientStream(boolean forSSL, boolean initializeAlways) {
      return createHttpClientStream(forSSL, initializeAlways, null, null);
   }

   public static HttpClient createHttpClient(boolean forSSL, boolean initializeAlways, HomeUserStore userStore, String clientCertAlias) {
      HttpClient client = new HttpClient();
      setClientProperties(forSSL,initializeAlways,userStore,clientCertAlias,client);
      return client;
   }

   public static HttpClientStream createHttpClientStream(boolean forSSL, boolean initializeAlways, HomeUserStore userStore, String clientCertAlias) {
      HttpClientStream client = new HttpClientStream();
      setClientProperties(forSSL,initializeAlways,userStore,clientCertAlias,client);
      return client;
   }

   private static void setClientProperties(boolean forSSL, boolean initializeAlways, HomeUserStore userStore, String clientCertAlias, HttpClient client) {
      if (forSSL) {
         // An SSLManagerException is swallowed, so the socket factory stays unset but the proxy
         // settings below are still applied.
         try {
            SSLClientManager mgr;
            // Without a user store, the shared cached manager is used, rebuilt when
            // initializeAlways is true; with a store, a new manager is built from its key for
            // clientCertAlias.
            if (userStore == null)
               mgr = SSLManager.getSSLClientManager(initializeAlways);
            else
               mgr = SSLManager.getSSLClientManager(userStore, clientCertAlias);
            if (mgr != null) {
               client.setSSLSocketFactory(mgr.getSSLSocketFactory());
            }
         } catch (SSLManagerException e) {
         }
      }

      ProxyManager.ProxyInfo info = forSSL ? ProxyManager.getHttpsProxy() : ProxyManager.getHttpProxy();
      if (info != null) {
         if (info.proxyHost != null && info.proxyHost.length() > 0) {
            client.setProxyHost(info.proxyHost);
            client.setProxyPort(info.proxyPort);
         }

         // Proxy authentication is set only when both user and password are non-empty; an empty
         // realm is passed on as null.
         if (info.proxyUser != null && info.proxyUser.length() > 0 && info.proxyPassword != null && info.proxyPassword.length() > 0) {
            String realm = info.proxyRealm;
            if (realm != null && realm.length() == 0)
               realm = null;
            client.setProxyAuthenticationInfo(realm, new AuthenticationInfo(info.proxyUser, info.proxyPassword));
         }
      }
   }

   public static org.apache.commons.httpclient.HttpClient createCommonsHttpClient() {
      // Runs the SSL and proxy setup of setClientProperties, which creates the cached SSL client
      // manager if it is missing; the returned client is not kept.
      createHttpClient(true);
      ProxyManager.ProxyInfo httpProxy = ProxyManager.getHttpProxy();
      ProxyManager.ProxyInfo sslProxy = ProxyManager.getHttpsProxy();

      // 현재 프록시 설정이 없으면 기본 클라이언트 그대로 반환한다.
      if (httpProxy == null && sslProxy == null)
         return new org.apache.commons.httpclient.HttpClient();

      // The two proxy records are captured here, so a later reload in ProxyManager, which builds
      // new ProxyInfo objects, is not seen by this client.
      return new org.apache.commons.httpclient.HttpClient() {
         @Override
         public int executeMethod(HostConfiguration hc, HttpMethod method, HttpState state) throws IOException, HttpException {
            if (method != null) {
               if (hc == null)
                  hc = getHostConfiguration();
               if (state == null)
                  state = getState();

               String scheme = method.getURI().getScheme();
               if (scheme != null) {
                  // Only the exact scheme "https" selects the HTTPS record; every other scheme
                  // uses the HTTP record.
                  ProxyManager.ProxyInfo proxy = "https".equals(scheme) ? sslProxy : httpProxy;
                  if (proxy != null && proxy.proxyHost != null && proxy.proxyHost.length() != 0) {
                     // The proxy and credentials are set only when the chosen proxy differs from
                     // hc's current one. With a null hc this is the client's own configuration, so
                     // the setting carries over to later requests.
                     if (!proxy.proxyHost.equals(hc.getProxyHost()) || proxy.proxyPort != hc.getProxyPort()) {
                        hc.setProxy(proxy.proxyHost, proxy.proxyPort);

                        if (proxy.proxyUser != null && proxy.proxyPassword != null) {
                           AuthScope auth = new AuthScope(proxy.proxyHost, proxy.proxyPort, proxy.proxyRealm);
                           UsernamePasswordCredentials cred = new UsernamePasswordCredentials(proxy.proxyUser, proxy.proxyPassword);
                           state.setProxyCredentials(auth, cred);
                           // Preemptive authentication is switched on in the client's parameters
                           // and stays on for all later requests.
                           getParams().setAuthenticationPreemptive(true);
                        }
                     }
                  } else {
                     // An empty proxy host means a direct connection, so the proxy host and any
                     // stored proxy credentials are cleared.
                     hc.setProxyHost(null);
                     state.clearProxyCredentials();
                  }
               }
            }

            return super.executeMethod(hc, method, state);
         }
      };
   }

}
