/*
 * Stand-in for the Software AG Tamino XML Server Java API (com.softwareag.tamino.db.api), which no
 * public registry serves. Only the members that TaminoConnection calls are present. There is no
 * Tamino client here, so opening a connection reports the server as not available.
 */
package com.softwareag.tamino.db.api.connection;

public class TConnectionFactory {

	private static final TConnectionFactory INSTANCE = new TConnectionFactory();

	protected TConnectionFactory() {
	}

	public static TConnectionFactory getInstance() {
		return INSTANCE;
	}

	public TConnection newConnection(String url) throws TServerNotAvailableException {
		throw new TServerNotAvailableException("Tamino server not available (no Tamino client library): " + url);
	}

	public TConnection newConnection(String url, String user, String password) throws TServerNotAvailableException {
		return newConnection(url);
	}
}
