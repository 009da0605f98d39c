/*
 * A connection error meaning OAuth authentication is needed. It either wraps a cause or carries
 * error code 3002 with two message arguments.
 */
package com.pelvonia.asteria.connection.oauth;

import com.pelvonia.asteria.connection.ConnectionException;

public class OAuthAuthenticationRequiredException extends ConnectionException {
	private static final long serialVersionUID = 7545512422878982534L;

	public OAuthAuthenticationRequiredException(Exception ex) {
		super(ex);
	}

	public OAuthAuthenticationRequiredException(Object arg0, Object arg1) {
		super(3002, arg0, arg1);
	}
	
}
