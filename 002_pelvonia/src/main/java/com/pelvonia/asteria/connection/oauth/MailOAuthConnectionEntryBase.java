/*
 * A mail connection entry that always loads the shared OAuth settings. It also reads how the
 * authentication command is sent, as one line or two lines, and uses "one line" when the property
 * is absent.
 */
package com.pelvonia.asteria.connection.oauth;

import com.pelvonia.asteria.connection.ConnectionException;

import java.util.Objects;

public class MailOAuthConnectionEntryBase extends OAuthConnectionEntryBase {
	public static final String PROP_OAUTH_AUTH_COMMAND_SENDING_METHOD = "oauthAuthCommandSendingMethod";
	
	public static final String AUTH_COMMAND_SENDING_ONE_LINE = "one line";
	public static final String AUTH_COMMAND_SENDING_TWO_LINES = "two lines";
	
	private static final long serialVersionUID = 810549763761783127L;
	
	private String _oauthAuthCommandSendingMethod;

	protected MailOAuthConnectionEntryBase() {
		super();
	}
	
	protected MailOAuthConnectionEntryBase(String connType, String name) {
		super(connType, name);
	}
	
	@Override
	public boolean needsConvertTimeout() {
		return true;
	}
	
	@Override
	protected void initOAuth() throws ConnectionException {
		// Unlike the HTTP entry, this one has no switch, so every missing required OAuth property
		// makes initialization fail.
		super.initOAuth();
		_oauthAuthCommandSendingMethod = getValue(PROP_OAUTH_AUTH_COMMAND_SENDING_METHOD);
		if (_oauthAuthCommandSendingMethod == null) {
			_oauthAuthCommandSendingMethod = AUTH_COMMAND_SENDING_ONE_LINE;
		}
	}

	public String getOAuthAuthCommandSendingMethod() {
		return _oauthAuthCommandSendingMethod;
	}

	/**
	 * Both checks are exact, case-sensitive matches. A stored value other than the two constants
	 * makes both checks return false.
	 */
	public boolean isAuthCommandSendingOneLine() {
		return (Objects.equals(_oauthAuthCommandSendingMethod, AUTH_COMMAND_SENDING_ONE_LINE));
	}
	
	public boolean isAuthCommandSendingTwoLines() {
		return (Objects.equals(_oauthAuthCommandSendingMethod, AUTH_COMMAND_SENDING_TWO_LINES));
	}
	
	@Override
	protected boolean isSupportProperty(String name, int option) {
		if (super.isSupportProperty(name, option)) {
			return true;
		}
		// The sending-method name is added only for option 1.
		if (option != 1) {
			return false;
		}
		if (PROP_OAUTH_AUTH_COMMAND_SENDING_METHOD.equals(name)) {
			return true;
		}
		return false;
	}
}
