/*
 * Declares the operations for opening a client socket to a host and port and for getting that
 * socket's input and output streams.
 */
package com.pelvonia.asteria.util.inet.util.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public interface SocketFactory
{
	InputStream getInputStream(Socket socket) throws IOException;
	OutputStream getOutputStream(Socket socket) throws IOException;
	Socket createSocket(String host, int port) throws IOException, UnknownHostException;
}
