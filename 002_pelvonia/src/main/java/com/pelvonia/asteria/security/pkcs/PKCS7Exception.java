/*
 * Checked exception that PKCS7 raises for an unsupported type, a failed instantiation or
 * encryption without recipients; catching GeneralSecurityException also catches it.
 */
package com.pelvonia.asteria.security.pkcs;

import java.security.GeneralSecurityException;

/**
 * PKCS7 Exception.
 */
public class PKCS7Exception extends GeneralSecurityException
{
	private static final long serialVersionUID = 5311182156965635325L;
	
	public PKCS7Exception() {
		super();
	}

	public PKCS7Exception(String msg) {
		super(msg);
	}
}
