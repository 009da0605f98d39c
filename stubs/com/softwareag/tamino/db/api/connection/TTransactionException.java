/*
 * Stand-in for the Software AG Tamino XML Server Java API (com.softwareag.tamino.db.api), which no
 * public registry serves. Only the members that TaminoConnection calls are present. There is no
 * Tamino client here, so opening a connection reports the server as not available.
 */
package com.softwareag.tamino.db.api.connection;

public class TTransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public TTransactionException(String message) {
		super(message);
	}
}
