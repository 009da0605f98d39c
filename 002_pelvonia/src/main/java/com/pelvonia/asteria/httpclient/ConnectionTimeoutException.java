/*
 * IOException signalling a connection timeout, so any handler for IOException also catches it; the
 * message is optional.
 */
package com.pelvonia.asteria.httpclient;

import java.io.IOException;

public class ConnectionTimeoutException extends IOException {
	private static final long serialVersionUID = 6396647951262101360L;

	public ConnectionTimeoutException() {
		super();
	}

	public ConnectionTimeoutException(String msg) {
		super(msg);
	}
}
