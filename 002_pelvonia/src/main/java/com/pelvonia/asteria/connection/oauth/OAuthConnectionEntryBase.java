/*
 * A connection entry base that loads the OAuth properties into fields through initOAuth, declares
 * those names as supported, and marks the client secret for encryption. initOAuth must run before
 * the getters return configured values. The credential store folder is either given directly or
 * derived under a user's home directory from the connection type and hex-encoded entry name. Each
 * setter stores it both in the field and as an entry value. onChange and onRemove both delete that
 * folder recursively, so stored credentials are discarded when an entry is edited or removed.
 */
package com.pelvonia.asteria.connection.oauth;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

public class OAuthConnectionEntryBase extends ConnectionEntry implements OAuthConnectionEntry {
	private String _oauthCallbackUrl;
	private String _oauthAuthorizationServerUrl;
	private String _oauthTokenServerUrl;
	private String _oauthClientId;
	private String _oauthClientSecret;
	private String _oauthScope;
	private String _oauthCredentialsStoreFolder;
	private boolean _useProxyOAuth;
	
	private static final long serialVersionUID = -8117164049484732314L;
	
	protected OAuthConnectionEntryBase() {
		super();
	}
	
	protected OAuthConnectionEntryBase(String connType, String name) {
		super(connType, name);
	}
	
	/**
	 * Checks the required properties in order: callback URL, authorization server, token server,
	 * client id, client secret. The first one missing throws ConnectionException code 2001 with
	 * that property's name. Scope, store folder and proxy flag may be absent.
	 */
	protected void initOAuth() throws ConnectionException {
		_oauthCallbackUrl = getValue(PROP_OAUTH_CALLBACK_URL);
		if (_oauthCallbackUrl == null) {
			throw new ConnectionException(2001, PROP_OAUTH_CALLBACK_URL);
		}
		_oauthAuthorizationServerUrl = getValue(PROP_OAUTH_AUTHORIZATION_SERVER_URL);
		if (_oauthAuthorizationServerUrl == null) {
			throw new ConnectionException(2001, PROP_OAUTH_AUTHORIZATION_SERVER_URL);
		}
		_oauthTokenServerUrl = getValue(PROP_OAUTH_TOKEN_SERVER_URL);
		if (_oauthTokenServerUrl == null) {
			throw new ConnectionException(2001, PROP_OAUTH_TOKEN_SERVER_URL);
		}
		_oauthClientId = getValue(PROP_OAUTH_CLIENT_ID);
		if (_oauthClientId == null) {
			throw new ConnectionException(2001, PROP_OAUTH_CLIENT_ID);
		}
		_oauthClientSecret = getValue(PROP_OAUTH_CLIENT_SECRET);
		if (_oauthClientSecret == null) {
			throw new ConnectionException(2001, PROP_OAUTH_CLIENT_SECRET);
		}
		_oauthScope = getValue(PROP_OAUTH_SCOPE);
		_oauthCredentialsStoreFolder = getValue(PROP_OAUTH_CREDENTIALS_STORE_FOLDER);
		String v = getValue(PROP_OAUTH_USE_PROXY);
		// If the proxy property is absent, the flag keeps its current value, which is false on a
		// new entry.
		if (v != null) {
			_useProxyOAuth = Boolean.valueOf(v);
		}
	}
	
	@Override
	public String getOAuthCallbackUrl() {
		return _oauthCallbackUrl;
	}
	
	@Override
	public String getOAuthAuthorizationServerUrl() {
		return _oauthAuthorizationServerUrl;
	}
	
	@Override
	public String getOAuthTokenServerUrl() {
		return _oauthTokenServerUrl;
	}
	
	@Override
	public String getOAuthClientId() {
		return _oauthClientId;
	}
	
	@Override
	public String getOAuthClientSecret() {
		return _oauthClientSecret;
	}
	
	@Override
	public String getOAuthScope() {
		return _oauthScope;
	}
	
	@Override
	public String getOAuthCredentialsStoreFolder() {
		return _oauthCredentialsStoreFolder;
	}
	
	@Override
	public boolean useProxyOAuth() {
		return _useProxyOAuth;
	}
	
	@Override
	protected boolean isSupportProperty(String name, int option) {
		if (super.isSupportProperty(name, option)) {
			return true;
		}
		// The OAuth property names count as supported only for option 1.
		if (option != 1) {
			return false;
		}
		if (PROP_OAUTH_CALLBACK_URL.equals(name) || PROP_OAUTH_AUTHORIZATION_SERVER_URL.equals(name) ||
			PROP_OAUTH_TOKEN_SERVER_URL.equals(name) || PROP_OAUTH_CLIENT_ID.equals(name) ||
			PROP_OAUTH_CLIENT_SECRET.equals(name) || PROP_OAUTH_SCOPE.equals(name) ||
			PROP_OAUTH_CREDENTIALS_STORE_FOLDER.equals(name) || PROP_OAUTH_USE_PROXY.equals(name) ) {
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean isEncrypt(String name) {
		if (super.isEncrypt(name)) {
			return true;
		}
		// The client secret is the only OAuth property marked for encryption here.
		if (PROP_OAUTH_CLIENT_SECRET.equals(name)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void setOAuthCredentialsStoreFolder(User u) throws IOException {
		// The relative store path is resolved against the user's canonical home directory, then
		// made canonical before it is saved.
		File root = new File(u.getCanonicalHomeDirectory(), createCredentialStorePath());
		String path = root.getCanonicalPath();
		setOAuthCredentialsStoreFolder(path);
	}
	
	@Override
	public void setOAuthCredentialsStoreFolder(String storeFolder) {
		// The field and the stored entry value are updated together so they stay in step.
		_oauthCredentialsStoreFolder = storeFolder;
		setValue(PROP_OAUTH_CREDENTIALS_STORE_FOLDER, storeFolder);
	}
	
	private String createCredentialStorePath() {
		// The entry name is hex-encoded so any character in it is safe in a path. A name of "abc"
		// becomes "616263", giving "_connections/OAuth/<type>/616263".
		return String.format("%s/OAuth/%s/%s", "_connections",
				getConnectionType(), Hex.encodeHexString(getName().getBytes(StandardCharsets.UTF_8)));
	}
	
	@Override
	public void onChange() {
		onRemove();
	}
	
	@Override
	public void onRemove() {
		// A null or empty folder skips deletion, so an entry with no store folder deletes nothing.
		if (!StringUtil.isEmpty(_oauthCredentialsStoreFolder)) {
			FileUtil.deleteRecursive(new File(_oauthCredentialsStoreFolder));
		}
	}

}
