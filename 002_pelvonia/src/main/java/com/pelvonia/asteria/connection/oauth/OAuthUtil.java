package com.pelvonia.asteria.connection.oauth;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ProxyInfo;
import com.pelvonia.asteria.connection.oauth.cdata.CDataAuthorizationCallable;
import com.pelvonia.asteria.connection.oauth.cdata.CDataAuthorizationCodeInstalledApp;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;

/**
 * 인증 및 액세스토큰의 발급을 수행한다.
 */
public class OAuthUtil
{
	private static final Pattern URI_PATTERN = Pattern.compile("^.+?://?(.*?)?(?::([0-9]+))?(/.*)?$");
	/**
	 * This bounds the whole interactive authorization, including the user's time in the browser.
	 */
	private static final long DEFAULT_TIMEOUT = 60L; // 60 seconds

	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	private static final JsonFactory JSON_FACTORY = new GsonFactory();

	private OAuthUtil()
	{
	}

	private static String createStateToken()
	{
		// 130 random bits written in base 32 give at most 26 characters. Leading zero digits are
		// dropped, so the token can be shorter.
		return new BigInteger(130, new SecureRandom()).toString(32);
	}

	private static URLInformation parseUrl(String url) throws PatternSyntaxException
	{
		Matcher m = URI_PATTERN.matcher(url.trim());
		if (m.find())
		{
			try
			{
				// A URL without an explicit port leaves group 2 null, so parseInt fails and the
				// URL is rejected below. A missing path stays null and becomes "/" in
				// URLInformation.
				return new URLInformation(m.group(1), Integer.parseInt(m.group(2)), m.group(3));
			}
			catch (NumberFormatException e)
			{
				// Parsing failures are reported as PatternSyntaxException; callers of authorize
				// receive them wrapped in ConnectionException.
				throw new PatternSyntaxException("port number is not numeric", url, 0);
			}
		}
		throw new PatternSyntaxException("no match", url, 0);
	}
	
	/**
	 * Holds the host, port and path that the local callback receiver listens on. The path defaults
	 * to "/".
	 */
	private static class URLInformation
	{
		private static final String DEFAULT_CALLBACK_PATH = "/";
		private String _host;
		private int	_port;
		private String	_callbackPath	= DEFAULT_CALLBACK_PATH;

		URLInformation(String host, int port, String callbackPath)
		{
			_host = host;
			_port = port;
			if (callbackPath != null)
			{
				_callbackPath = callbackPath;
			}
		}

		private String getHost()
		{
			return _host;
		}

		private int getPort()
		{
			return _port;
		}

		private String getCallbackPath()
		{
			return _callbackPath;
		}
	}

	/**
	 * 로컬 서버 시작
	 * @param entry
	 * @param proxyInfo
	 * @return token
	 * @throws ConnectionException failed to authorize
	 */
	public static TokenResponse authorize(OAuthConnectionEntry entry, ProxyInfo proxyInfo) throws ConnectionException
	{
		try
		{
			return authorizeOnClient(entry.getOAuthCallbackUrl(), entry.getOAuthAuthorizationServerUrl(),
										entry.getOAuthTokenServerUrl(), entry.getOAuthClientId(),
										entry.getOAuthClientSecret(), entry.getOAuthScope(), proxyInfo);
		}
		catch (IOException | PatternSyntaxException e)
		{
			throw new ConnectionException(e);
		}
	}
	
	private static TokenResponse authorizeOnClient(String callbackUrl, String authrizationServerUrl,
			String tokenServerUrl, String clientId, String clientSecret, String scope, ProxyInfo proxyInfo)
			throws IOException, PatternSyntaxException
	{
		URLInformation callBackUrlInformation = parseUrl(callbackUrl);
		if (scope == null)
		{
			scope = "";
		}
		
		// A null store folder means the flow keeps no data store for the token obtained here.
		AuthorizationCodeFlow flow = createAuthorizationCodeFlow(callbackUrl, authrizationServerUrl, tokenServerUrl,
				clientId, clientSecret, scope, null/* credentialsStoreFolder */, proxyInfo);
		
		LocalServerReceiver2 receiver = new LocalServerReceiver2.Builder().setHost(callBackUrlInformation.getHost())
																			.setPort(callBackUrlInformation.getPort())
																			.setCallbackPath(callBackUrlInformation.getCallbackPath())
																			.build();

		// Each authorization attempt gets a new state token.
		AuthorizationCodeInstalledApp authorizationCodeInstalledApp = new AuthorizationCodeInstalledApp(flow, receiver,
				createStateToken(), callbackUrl);

		AuthorizationCallable authorizationCallable = new AuthorizationCallable(authorizationCodeInstalledApp);
		ExecutorService executorService = Executors.newSingleThreadExecutor();

		try
		{
			Future<TokenResponse> future = executorService.submit(authorizationCallable);
			// The authorization runs on its own thread so that waiting for the browser callback is
			// bounded by DEFAULT_TIMEOUT.
			TokenResponse tokenResponse = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			return tokenResponse;
		}
		catch (InterruptedException | ExecutionException | TimeoutException e)
		{
			// in case of failure
			receiver.stop();
			throw new IOException(e);
		}
		finally
		{
			executorService.shutdown();
		}
	}
	
	/**
	 * 로컬 서버를 시작하여 인증 코드를 받는다.
	 */
	public static String authorizeOnClient(String callbackUrl, String authrizationServerUrl, String clientId,
			String scope, ProxyInfo proxyInfo) throws IOException, PatternSyntaxException
	{
		URLInformation callBackUrlInformation = parseUrl(callbackUrl);
		if (scope == null)
		{
			scope = "";
		}

		// The authorization URL is passed again as the token URL and no client secret is given.
		// This path returns the String from the callable rather than a TokenResponse.
		AuthorizationCodeFlow flow = createAuthorizationCodeFlow(callbackUrl, authrizationServerUrl,
				authrizationServerUrl, clientId, null, scope, null /* credentialsStoreFolder */,
				proxyInfo);
		
		LocalServerReceiver2 receiver = new LocalServerReceiver2.Builder().setHost(callBackUrlInformation.getHost())
																			.setPort(callBackUrlInformation.getPort())
																			.setCallbackPath(callBackUrlInformation.getCallbackPath())
																			.build();

		CDataAuthorizationCodeInstalledApp authorizationCodeInstalledApp = 
				new CDataAuthorizationCodeInstalledApp(flow,receiver,createStateToken(), callbackUrl);
		
		CDataAuthorizationCallable authorizationCallable = new CDataAuthorizationCallable(authorizationCodeInstalledApp);
		ExecutorService executorService = Executors.newSingleThreadExecutor();

		try
		{
			Future<String> future = executorService.submit(authorizationCallable);
			String code= future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
			return code;
		}
		catch (InterruptedException | ExecutionException | TimeoutException e)
		{
			// in case of failure
			receiver.stop();
			throw new IOException(e);
		}
		finally
		{
			executorService.shutdown();
		}
	}

	/**
	 * Saves the credential in the user's credential store folder. It is used for
	 * non-installed applications or even installed applications with no browser
	 * (which will call the <code>AuthorizationCodeFlow.Builder.setDataStoreFactory()</code>
	 * method. Developers can call this method to create their own data store and
	 * save the credentials manually (once they have them at hand).
	 * 
	 * @param credential
	 * @param credentialsStoreFolder
	 */
	public static void storeCredential(Credential credential, String credentialsStoreFolder) throws IOException
	{
		FileDataStoreFactory dataStoreFactory = new FileDataStoreFactory(new File(credentialsStoreFolder));
		@SuppressWarnings("deprecation")
		DataStore<StoredCredential> credentialDataStore = StoredCredential.getDefaultDataStore(dataStoreFactory);
		// The key "user" must match the user id that loadCredential reads back, or stored
		// credentials are never found.
		credentialDataStore.set("user", new StoredCredential(credential));
	}

	/**
	 * Creates an Instance of the Credential using the same parameters as the
	 * AuthorizationCodeFlow that can be used to set the transports, JSON
	 * factory and other parameters.
	 * 
	 * @param entry
	 * @return
	 */
	public static Credential createCredential(OAuthConnectionEntry entry) throws ConnectionException
	{
		// A null proxy is passed, so this credential always uses the shared direct transport.
		return createCredential(createAuthorizationCodeFlow(entry, null));
	}

	public static Credential createCredential(AuthorizationCodeFlow flow)
	{
		// The credential copies the flow's settings so that a refresh uses the same token
		// endpoint, client authentication and transport.
		Credential.Builder builder = new Credential.Builder(flow.getMethod()).setTransport(flow.getTransport())
														.setJsonFactory(flow.getJsonFactory())
														.setTokenServerEncodedUrl(flow.getTokenServerEncodedUrl())
														.setClientAuthentication(flow.getClientAuthentication())
														.setRequestInitializer(flow.getRequestInitializer())
														.setClock(flow.getClock());

		return builder.build();
	}

	/**
	 * Creates a new authorization code flow.
	 * 
	 * @param entry database entry of the application to be used.
	 * @return a new authorization code flow.
	 * @throws ConnectionException unable to fetch an authorization code.
	 */
	private static AuthorizationCodeFlow createAuthorizationCodeFlow(OAuthConnectionEntry entry, ProxyInfo proxyInfo)
			throws ConnectionException
	{
		try
		{
			return createAuthorizationCodeFlow(entry.getOAuthCallbackUrl(), entry.getOAuthAuthorizationServerUrl(),
												entry.getOAuthTokenServerUrl(), entry.getOAuthClientId(),
												entry.getOAuthClientSecret(),entry.getOAuthScope()
												,entry.getOAuthCredentialsStoreFolder()
												, proxyInfo);
		}
		catch (IOException | PatternSyntaxException e)
		{
			throw new ConnectionException(e);
		}
	}
	
	/**
	 * Creates a new authorization code flow.
	 * 
	 * @param callbackUrl local server access url(redirection uri).
	 * @param authrizationServerUrl authorization endpoint server url.
	 * @param tokenServerUrl token endpoint server url.
	 * @param clientId application's identification.
	 * @param clientSecret application's secret key.
	 * @param scope allowed access applications.
	 * @param credentialsStoreFolder credential key to be stored.
	 * @return
	 * @throws IOException
	 */
	public static AuthorizationCodeFlow createAuthorizationCodeFlow(String callbackUrl, String authrizationServerUrl,
			String tokenServerUrl, String clientId, String clientSecret, String scope, String credentialsStoreFolder,
			ProxyInfo proxyInfo)
			throws IOException
	{
		if (scope == null)
		{
			scope = "";
		}		
		AuthorizationCodeFlow.Builder builder = new AuthorizationCodeFlow.Builder(BearerToken.authorizationHeaderAccessMethod() /*method*/, getHttpTransport(proxyInfo), JSON_FACTORY, new GenericUrl(tokenServerUrl),
				new ClientParametersAuthentication(clientId, clientSecret), clientId, authrizationServerUrl);
		// scopes are only set when one is given
		if (!StringUtil.isEmpty(scope))
		{
			// The whole scope string becomes one list element, so several scopes must already be
			// separated inside it, e.g. "read write".
			builder.setScopes(Arrays.asList(scope));
		}

		// Only with a folder does the flow get a data store. loadCredential depends on a flow
		// built this way.
		if (credentialsStoreFolder != null)
		{
			FileDataStoreFactory dataStoreFactory = new FileDataStoreFactory(new File(credentialsStoreFolder));
			builder.setDataStoreFactory(dataStoreFactory);
		}

		return builder.build();
	}

	/**
	 * HttpTransport 를 생성하거나 캐시값을 반환한다.<br>
	 *
	 * @param proxyInfo 에 설정된 값에 따라 다른 값을 return.
	 * @return
	 */
	public static HttpTransport getHttpTransport(ProxyInfo proxyInfo)
	{
		// A null proxy, or one with an empty host, means a direct connection.
		if (proxyInfo == null || StringUtil.isEmpty(proxyInfo.getHost()))
		{
			return HTTP_TRANSPORT;
		}

		// If a username is set, let's configure authenticated proxy support

		if (!StringUtil.isEmpty(proxyInfo.getUserName()))
		{
			// java.net.Proxy carries no credentials, so an authenticated proxy goes through the
			// Apache client. The credentials are scoped to the proxy host and port only.
			HttpHost proxy = new HttpHost(proxyInfo.getHost(), proxyInfo.getPort());

			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope(proxyInfo.getHost(), proxyInfo.getPort()),
					new UsernamePasswordCredentials(proxyInfo.getUserName(), proxyInfo.getPassword()));

			HttpClient httpClient = HttpClientBuilder.create().setProxy(proxy)
					.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy())
					.setDefaultCredentialsProvider(credentialsProvider).build();

			return new ApacheHttpTransport(httpClient);
		}
		else
		{
			// A proxy without a user name uses a new NetHttpTransport on each call. Only the
			// no-proxy case returns the shared instance.
			return new NetHttpTransport.Builder().setProxy(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(proxyInfo.getHost(), proxyInfo.getPort()))).build();
		}
	}

	/**
	 * Loads a credential from the user's credential store folder. It is used for
	 * non-installed applications, or even installed applications with no browser
	 * (which will call the
	 * <code>AuthorizationCodeFlow.Builder.setDataStoreFactory()</code> method.).
	 * Developers can use this method, or load the
	 * <code>StoredCredential</code> manually for more control over the data.
	 * 
	 * @param entry data base connection information.
	 * @return
	 * @throws ConnectionException 자동 로그인이 되지 않는 경우는 Unauthorized 예외를 발생된다.
	 */
	public static Credential loadCredential(OAuthConnectionEntryBase entry) throws ConnectionException, IOException
	{
		// The engine's https proxy settings are used only when the entry enables the proxy for
		// OAuth.
		ProxyInfo proxyInfo = (entry.useProxyOAuth() == true) ? FlowEngine.getProxyInfo("https") : null;
		return loadCredential(createAuthorizationCodeFlow(entry, proxyInfo), "user", entry);
	}

	private static Credential loadCredential(AuthorizationCodeFlow flow, String userId, OAuthConnectionEntryBase entry)
			throws OAuthAuthenticationRequiredException, IOException
	{

		Credential credential = flow.loadCredential(userId);
		// A credential is rejected when it is absent, or when it has no refresh token and expires
		// within 60 seconds or has already expired. For example, 45 seconds left and no refresh
		// token raises the exception. A null expiry with no refresh token is accepted.
		if (credential == null || (credential.getRefreshToken() == null && credential.getExpiresInSeconds() != null
				&& credential.getExpiresInSeconds() <= 60))
		{
			throw new OAuthAuthenticationRequiredException(entry.getConnectionType(), entry.getName());
		}
		return credential;
	}

	/**
	 * 기존의 refresh token 를 이용하여 access token 을 갱신한다.<br>
	 * token 의 refresh 과정에서 예외가 발생할 수 있다.
	 * 
	 * @param entry database information.
	 * @return
	 * @throws ConnectionException failed to refresh the access token
	 */
	public static boolean refreshToken(OAuthConnectionEntryBase entry) throws ConnectionException
	{
		try
		{
			Credential credential = loadCredential(entry);
			// An IOException from loading or refreshing is wrapped as a ConnectionException below.
			return credential.refreshToken();
		}
		catch (IOException e)
		{
			throw new ConnectionException(e);
		}
	}

	public static String findFreeLocalUrl()
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			socket.setReuseAddress(true);
			int port = socket.getLocalPort();
			return "http://localhost:" + port;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Could not find a free TCP/IP port", e);
		}
	}	
}
