package com.pelvonia.asteria.util.inet.util.socket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A proxy through which a TCP connection to a target host is tunnelled. After connect, the socket
 * and streams lead to the target.
 */
public interface Proxy
{
	/**
	 * Opens the connection to the proxy and asks it for a tunnel to host:port.
	 *
	 * @param factory creates the socket to the proxy, or null for a plain socket
	 * @param host target host
	 * @param port target port
	 * @param timeout connect and handshake timeout in milliseconds, 0 for none
	 */
	void connect(SocketFactory factory, String host, int port, long timeout) throws Exception;
	InputStream getInputStream();
	OutputStream getOutputStream();
	Socket getSocket();
	void close();
}
