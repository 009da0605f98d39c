package com.pelvonia.asteria.net;

import java.net.Socket;

/**
 * Socket implementation of a work.
 */
public class SSLSocketWorkInfo extends SocketWorkInfo {

	/**
	 * Creates SSLSocketWorkInfo.
	 * @param socket SSL socket
	 * @param port Local port number
	 */
	public SSLSocketWorkInfo(Socket socket, int port) {
		super(socket,port);
	}

	/**
	 * Tests whether this is secure.
	 * @return Secure
	 */
	@Override
	public boolean isSecure() {
		// Always true; SocketAccepter builds this type only when its SSL server manager is
		// present.
		return true;
	}
}
