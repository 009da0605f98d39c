/*
 * Opens a tunnel through an HTTP proxy. connect opens the socket through ProxyBase.open and sends
 * a CONNECT request for host:port. It then reads the status line and skips the headers with
 * readLine. On any failure it closes the socket before rethrowing. After a successful connect, the
 * inherited streams carry the tunnelled traffic.
 */
package com.pelvonia.asteria.util.inet.util.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP proxy: the tunnel is opened with a CONNECT request, with Basic authentication when a user
 * is set.
 */
public class ProxyHTTP extends ProxyBase
{
	private static final int DEFAULT_PORT = 80;

	public ProxyHTTP(String proxyHost)
	{
		this(proxyHost, DEFAULT_PORT);
	}

	public ProxyHTTP(String proxyHost, int proxyPort)
	{
		super(proxyHost, proxyPort);
	}

	public void connect(SocketFactory factory, String host, int port, long timeout) throws Exception
	{
		try {
			open(factory, timeout);
			StringBuilder request = new StringBuilder();
			request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\n");
			// Basic credentials are sent only when both user and password are set; setting just
			// one of them sends none.
			if (_user != null && _passwd != null) {
				String credentials = Base64.getEncoder().encodeToString(
						(_user + ":" + _passwd).getBytes(StandardCharsets.UTF_8));
				request.append("Proxy-Authorization: Basic ").append(credentials).append("\r\n");
			}
			request.append("\r\n");
			_out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
			_out.flush();

			// "HTTP/1.x 200 ..." accepts the tunnel; the headers up to the empty line are skipped.
			String status = readLine();
			String[] parts = status.split(" ");
			// The status code is the second space-separated token, e.g. "HTTP/1.1 200 Connection
			// established" gives parts[1] = "200"; any other code, or a line with one word, is
			// refused.
			if (parts.length < 2 || !parts[1].equals("200"))
				throw new IOException("Proxy refused the connection: " + status);
			while (readLine().length() > 0) {
				// skip response headers
			}
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	private String readLine() throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = _in.read()) != '\n') {
			if (c < 0)
				throw new IOException("Proxy closed the connection");
			if (c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1.name());
	}
}
