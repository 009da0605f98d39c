package com.pelvonia.asteria.security.pkcs;

import java.security.GeneralSecurityException;

/**
 * Exception thrown if an encoded type of the data used for its construction invalid 
 * <p><br>
 *
 */

@SuppressWarnings("nls")
public class UnexpectedTypeException extends GeneralSecurityException {

	private static final long serialVersionUID = 6703247528456117862L;
	
	/**
	 * Constructs an UnexpectedTypeException without a message detail.
	 */
	public UnexpectedTypeException() {
	}

	/**
	 * Constructs an UnexpectedTypeException with a specified message detail.
	 * @param msg A message detailing the reason for this exception
	 */
	public UnexpectedTypeException(String msg) {
		super(msg);
	}

}
