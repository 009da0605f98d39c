/*
 * Signals that a group name already exists and keeps that name for getGroupname.
 */
package com.pelvonia.asteria.security.aac;

public class AlreadyExistGroupException extends ASecurityException
{
	private static final long serialVersionUID = -5250921770116338952L;
	private String _groupname;
	
	public AlreadyExistGroupException(final String groupname) {
		super("Already exist group: " + groupname);
		_groupname = groupname;
	}
	public String getGroupname() {
		return _groupname;
	}
	
	/**
	 * Prints only the stored name, not the message; a null name appears as null.
	 */
	@Override
	public String toString() {
		return new StringBuilder(128).append("AlreadyExistGroupException{name=\"")
									 .append(_groupname)
									 .append("\"}")
									 .toString();
	}
}
