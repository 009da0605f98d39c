/*
 * An HTTP connection entry for which OAuth is optional and switched on by the useOAuth property.
 * Only when that property is true does initOAuth read the shared OAuth settings and an
 * authorization type, which defaults to "none".
 */
package com.pelvonia.asteria.connection.oauth;

import com.pelvonia.asteria.connection.ConnectionException;

import java.util.Objects;

public class HttpOAuthConnectionEntryBase extends OAuthConnectionEntryBase {
	public static final String PROP_USE_OAUTH = "useOAuth";
	public static final String PROP_OAUTH_AUTH_TYPE = "oauthAuthType";
	
	public static final String AUTH_TYPE_NONE = "none";
	public static final String AUTH_TYPE_BEARER = "Bearer";
	
	private static final long serialVersionUID = 2885139525559460555L;
	
	private Boolean _useOAuth = false;
	private String _oauthAuthType;

	protected HttpOAuthConnectionEntryBase() {
		super();
	}
	
	protected HttpOAuthConnectionEntryBase(String connType, String name) {
		super(connType, name);
	}
	
	@Override
	public boolean needsConvertTimeout() {
		return true;
	}
	
	@Override
	protected void initOAuth() throws ConnectionException {
		String v = getValue(PROP_USE_OAUTH);
		// A missing value or anything other than "true" (compared case-insensitively) gives false.
		_useOAuth = (v != null && Boolean.valueOf(v));
		if (_useOAuth) {
			super.initOAuth();
			// When OAuth is off, _oauthAuthType stays null. getOAuthAuthType then returns null and
			// isBearerAuthentication returns false.
			_oauthAuthType = getValue(PROP_OAUTH_AUTH_TYPE);
			if (_oauthAuthType == null) {
				_oauthAuthType = AUTH_TYPE_NONE;
			}
		}
	}
	
	public boolean doOAuthAuthentication() {
		return _useOAuth;
	}
	
	public String getOAuthAuthType() {
		return _oauthAuthType;
	}
	
	/**
	 * Case-sensitive, so only the exact value "Bearer" matches.
	 */
	public boolean isBearerAuthentication() {
		return (Objects.equals(_oauthAuthType, AUTH_TYPE_BEARER));
	}

	@Override
	protected boolean isSupportProperty(String name, int option) {
		if (super.isSupportProperty(name, option)) {
			return true;
		}
		// These two names are added only for option 1. Any other option depends on the parent
		// classes alone.
		if (option != 1) {
			return false;
		}
		if (PROP_USE_OAUTH.equals(name) || PROP_OAUTH_AUTH_TYPE.equals(name)) {
			return true;
		}
		return false;
	}

}
