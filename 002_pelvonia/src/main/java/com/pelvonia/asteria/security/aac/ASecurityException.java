/*
 * Base security exception for the package. It can carry a wrapped target exception, and its
 * toString shows both the message and the target.
 */
package com.pelvonia.asteria.security.aac;

public class ASecurityException extends SecurityException
{
	private static final long serialVersionUID = -2381181871231395578L;
	private Throwable _targetException = null;
	
	public ASecurityException() {
		super();
	}
	public ASecurityException(String s) {
		super(s);
	}
	/**
	 * The target is kept in its own field and not passed to the superclass as a cause, so getCause
	 * does not return it; use getTargetException.
	 */
	public ASecurityException(Throwable targetException) {
		super();
		_targetException = targetException;
	}
	public ASecurityException(String s, Throwable targetException) {
		super(s);
		_targetException = targetException;
	}
	public Throwable getTargetException() {
		return _targetException;
	}
	
	@Override
	public String toString() {
		final StringBuilder buff = new StringBuilder(128);
		buff.append("ASecutiryException{msg=");
		if(getMessage() == null) {
			buff.append("null");
		}
		else {
			buff.append("\"")
				.append(getMessage())
				.append("\"");
		}
		buff.append(", targetException=")
			.append(_targetException == null ? "null" : _targetException.toString())
			.append("}");
		
		return buff.toString();
	}
}
