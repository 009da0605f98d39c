/*
 * Holds the proxy address, optional credentials and the open socket with its streams, which
 * subclasses fill through open and then use for their handshake. Subclasses must call open first,
 * since readFully and the stream getters use the streams it sets. close releases the socket and
 * resets all three fields to null, so getters called afterwards return null.
 */
package com.pelvonia.asteria.util.inet.util.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Socket and stream handling shared by the HTTP and SOCKS5 proxies.
 */
abstract class ProxyBase implements Proxy
{
	protected final String _proxyHost;
	protected final int _proxyPort;
	protected String _user;
	protected String _passwd;
	protected Socket _socket;
	protected InputStream _in;
	protected OutputStream _out;

	protected ProxyBase(String proxyHost, int proxyPort)
	{
		_proxyHost = proxyHost;
		_proxyPort = proxyPort;
	}

	public void setUserPasswd(String user, String passwd)
	{
		_user = user;
		_passwd = passwd;
	}

	/** Opens the socket to the proxy itself. */
	protected void open(SocketFactory factory, long timeout) throws IOException
	{
		if (factory == null) {
			_socket = new Socket();
			// The connect timeout is clamped to 0..Integer.MAX_VALUE, so a negative timeout
			// becomes 0, which Socket.connect treats as no limit.
			_socket.connect(new InetSocketAddress(_proxyHost, _proxyPort), (int) Math.min(Math.max(timeout, 0), Integer.MAX_VALUE));
			_in = _socket.getInputStream();
			_out = _socket.getOutputStream();
		} else {
			// A socket made by the factory gets no connect timeout here; only the read timeout set
			// below applies to it.
			_socket = factory.createSocket(_proxyHost, _proxyPort);
			_in = factory.getInputStream(_socket);
			_out = factory.getOutputStream(_socket);
		}
		if (timeout > 0)
			_socket.setSoTimeout((int) Math.min(timeout, Integer.MAX_VALUE));
		_socket.setTcpNoDelay(true);
	}

	/** Reads exactly len bytes. */
	protected void readFully(byte[] buf, int len) throws IOException
	{
		int off = 0;
		while (off < len) {
			int n = _in.read(buf, off, len - off);
			if (n < 0)
				throw new IOException("Proxy closed the connection");
			off += n;
		}
	}

	public InputStream getInputStream()
	{
		return _in;
	}

	public OutputStream getOutputStream()
	{
		return _out;
	}

	public Socket getSocket()
	{
		return _socket;
	}

	public void close()
	{
		try {
			if (_socket != null)
				_socket.close();
		} catch (IOException e) {
			// nothing left to release
		}
		_socket = null;
		_in = null;
		_out = null;
	}
}
