/*
 * Binds a server socket to the first free port in a cycling PortRange, starting wherever the
 * range's cursor currently sits, trying each port once and rethrowing the last bind failure when
 * the range wraps back to the starting port.
 */
package com.pelvonia.asteria.util.inet.util.socket;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

public class ServerSocketUtil
{
	public static ServerSocket createServerSocket(PortRange portRange) throws Exception {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);

		int initialPort = portRange.next();
		int port = initialPort;
		while (true) {
			try {
				server.bind(new InetSocketAddress(port));
				return server;
			}
			catch (Exception error) {
				port = portRange.next();
				// With range 5000..5002 and the cursor at 5000, failures on 5000, 5001 and 5002
				// make next() return 5000 again, so the error is thrown.
				if (port == initialPort) {
					throw error;
				}
			}
		}
	}

	public static ServerSocket createServerSocket(ServerSocketFactory serverSocketFactory, PortRange portRange) throws Exception {
		int initialPort = portRange.next();
		int port = initialPort;
		while (true) {
			try {
				ServerSocket server = serverSocketFactory.createServerSocket(port, 0);
				server.setReuseAddress(true);
				return server;
			}
			catch (Exception error) {
				port = portRange.next();
				if (port == initialPort) {
					throw error;
				}
			}
		}
	}

	public static class PortRange
	{
		public PortRange(int start, int end) {
			_start = start;
			_end = end;
			_index = _start;
		}

		public int next() {
			// The cursor persists across calls and wraps to _start after _end.
			int ret = _index++;
			if (_index > _end) {
				_index = _start;
			}
			return ret;
		}

		@Override
		public String toString() {
			return "PortRange {start=" + _start + ", end=" + _end + ", index=" + _index + "}";
		}

		public final int _start;
		public final int _end;
		private int _index;
	}
}
