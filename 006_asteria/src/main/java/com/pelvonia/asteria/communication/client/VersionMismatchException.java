/*
 * Failure raised by login, carrying a status chosen from the server fault text's start.
 */
package com.pelvonia.asteria.communication.client;

public class VersionMismatchException extends AsteriaClientException {

	/**
	 * A leading "+" gives SERVER_OLD, "-" gives SERVER_NEW, "Cannot log in" gives SERVER_UNKNOWN.
	 */
	static public enum STATUS {
	  SERVER_OLD, 
	  SERVER_NEW,
	  SERVER_UNKNOWN
	}
	
	private STATUS _status;
	
	public VersionMismatchException(STATUS status) {
		super("Version Mismatch");
		_status = status;
	}

	public STATUS getStatus() { return _status; }
	
}
