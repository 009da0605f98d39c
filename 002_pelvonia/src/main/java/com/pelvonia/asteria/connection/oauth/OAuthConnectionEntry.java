/*
 * Declares the property names and accessors an OAuth connection entry exposes: the endpoints,
 * client credentials, scope, credential store folder and proxy flag. The store folder can be set
 * directly or derived from a user.
 */
package com.pelvonia.asteria.connection.oauth;

import com.pelvonia.asteria.security.aac.User;

import java.io.IOException;

public interface OAuthConnectionEntry {
	public static final String PROP_OAUTH_CALLBACK_URL = "oauthCallbackUrl";
	public static final String PROP_OAUTH_AUTHORIZATION_SERVER_URL = "oauthAuthorizationServerUrl";
	public static final String PROP_OAUTH_TOKEN_SERVER_URL = "oauthTokenServerUrl";
	public static final String PROP_OAUTH_CLIENT_ID = "oauthClientId";
	public static final String PROP_OAUTH_CLIENT_SECRET = "oauthClientSecret";
	public static final String PROP_OAUTH_SCOPE = "oauthScope";
	/**
	 * Names the folder that holds the stored OAuth credentials for this entry.
	 */
	public static final String PROP_OAUTH_CREDENTIALS_STORE_FOLDER = "oauthCredentialsStoreFolder";
	public static final String PROP_OAUTH_USE_PROXY = "oauthUseProxy";
	
	public String getOAuthCallbackUrl();
	public String getOAuthAuthorizationServerUrl();
	public String getOAuthTokenServerUrl();
	public String getOAuthClientId();
	public String getOAuthClientSecret();
	public String getOAuthScope();
	public String getOAuthCredentialsStoreFolder();
	public boolean useProxyOAuth();
	
	/**
	 * Sets the store folder to a path derived from the given user.
	 */
	public void setOAuthCredentialsStoreFolder(User user) throws IOException;
	public void setOAuthCredentialsStoreFolder(String storeFolder) throws IOException;
}
