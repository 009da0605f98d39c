/*
 * A checked security exception with an optional message; both constructors pass straight to
 * GeneralSecurityException.
 */
package com.pelvonia.asteria.security.pkcs;

import java.security.GeneralSecurityException;

public class AuthenticationException extends GeneralSecurityException {
    private static final long serialVersionUID = 3111122861171686265L;

    public AuthenticationException() {
		super();
	}
	
	public AuthenticationException(String msg) {
		super(msg);
	}
}
