/*
 * Carries a numeric error code, optional message arguments and an optional cause to
 * BaseErrorCodeException; each constructor only forwards its arguments to the matching super
 * constructor.
 */
package com.pelvonia.asteria.mc.webapi.security;

import com.pelvonia.asteria.mc.webapi.BaseErrorCodeException;

/**
 * 
 * <b>5308</b> : fail to load RSA private key.<br/>
 * <b>5309</b> : csr creation failed<br/>
 * 
 * 
 */
@SuppressWarnings("javadoc")
public class CertException extends BaseErrorCodeException {

	public CertException(int errorCode, Object args) {
		super(errorCode, args);
	}

	public CertException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public CertException(int errorCode, Object args, Throwable cause) {
		super(errorCode, args, cause);
	}

	public CertException(int errorCode) {
		super(errorCode);
	}

}
