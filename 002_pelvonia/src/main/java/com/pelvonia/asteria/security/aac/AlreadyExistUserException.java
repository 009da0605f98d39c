/*
 * Signals that a user name already exists and keeps that name for getUsername.
 */
package com.pelvonia.asteria.security.aac;

public class AlreadyExistUserException extends ASecurityException
{
	private static final long serialVersionUID = 2381894125668640668L;
	private String _username;
	
	public AlreadyExistUserException(final String username) {
		super("Already exist user: " + username);
		_username = username;
	}
	public String getUsername() {
		return _username;
	}
	
	/**
	 * Prints only the stored name, not the message; a null name appears as null.
	 */
	@Override
	public String toString() {
		return new StringBuilder(64).append("AlreadyExistUserException{name=\"")
									.append(_username)
									.append("\"}")
									.toString();
	}
}
