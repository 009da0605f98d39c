package com.pelvonia.asteria.util.inet.util.socket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * SOCKS version 5 proxy (RFC 1928), with username/password authentication (RFC 1929) when a user
 * is set. The target host name is passed to the proxy to resolve.
 */
public class ProxySOCKS5 extends ProxyBase
{
	private static final int DEFAULT_PORT = 1080;

	public ProxySOCKS5(String proxyHost)
	{
		this(proxyHost, DEFAULT_PORT);
	}

	public ProxySOCKS5(String proxyHost, int proxyPort)
	{
		super(proxyHost, proxyPort);
	}

	public void connect(SocketFactory factory, String host, int port, long timeout) throws Exception
	{
		try {
			open(factory, timeout);
			byte[] buf = new byte[1024];

			// Method selection: "no authentication", plus "username/password" when a user is set.
			boolean auth = _user != null && _passwd != null;
			if (auth)
				_out.write(new byte[] { 5, 2, 0, 2 });
			else
				_out.write(new byte[] { 5, 1, 0 });
			_out.flush();
			readFully(buf, 2);
			int method = buf[1] & 0xFF;
			if (method == 2 && auth) {
				byte[] user = _user.getBytes(StandardCharsets.UTF_8);
				byte[] passwd = _passwd.getBytes(StandardCharsets.UTF_8);
				int i = 0;
				buf[i++] = 1;
				buf[i++] = (byte) user.length;
				System.arraycopy(user, 0, buf, i, user.length);
				i += user.length;
				buf[i++] = (byte) passwd.length;
				System.arraycopy(passwd, 0, buf, i, passwd.length);
				i += passwd.length;
				_out.write(buf, 0, i);
				_out.flush();
				readFully(buf, 2);
				if (buf[1] != 0)
					throw new IOException("SOCKS5 authentication failed");
			} else if (method != 0) {
				throw new IOException("SOCKS5 proxy accepts none of the offered methods");
			}

			// CONNECT with a domain name address.
			byte[] name = host.getBytes(StandardCharsets.US_ASCII);
			int i = 0;
			buf[i++] = 5;
			buf[i++] = 1;
			buf[i++] = 0;
			buf[i++] = 3;
			buf[i++] = (byte) name.length;
			System.arraycopy(name, 0, buf, i, name.length);
			i += name.length;
			buf[i++] = (byte) (port >>> 8);
			buf[i++] = (byte) port;
			_out.write(buf, 0, i);
			_out.flush();

			// Reply: VER REP RSV ATYP BND.ADDR BND.PORT; the bound address is read and dropped.
			readFully(buf, 4);
			if (buf[1] != 0)
				throw new IOException("SOCKS5 proxy refused the connection, reply " + (buf[1] & 0xFF));
			int addrType = buf[3] & 0xFF;
			if (addrType == 1) {
				readFully(buf, 4 + 2);
			} else if (addrType == 4) {
				readFully(buf, 16 + 2);
			} else if (addrType == 3) {
				readFully(buf, 1);
				readFully(buf, (buf[0] & 0xFF) + 2);
			} else {
				throw new IOException("SOCKS5 reply has an unknown address type " + addrType);
			}
		} catch (Exception e) {
			close();
			throw e;
		}
	}
}
