/*
 * Wraps a response's body output so that a HEAD request gets headers but no body. When the chunk
 * flag is set, each write is framed as a chunk and close appends the LASTCHUNKTRAILERCRLF bytes.
 * The constructor aligns the Transfer-Encoding header with that flag before any body is written.
 */
package com.pelvonia.asteria.net.http;

import java.io.IOException;

public class HttpResponseStream extends ResponseStream {

	/**
	 * Cleared for HEAD requests; every write is then dropped and close only closes the parent
	 * stream.
	 */
	private boolean _bwritecontent = true;

	private boolean _busechunk = false;

	private static final byte[] CRLF = new byte[] {0x0d, 0x0a};

	private static final byte[] LASTCHUNKTRAILERCRLF = new byte[] {0x30, 0x0d, 0x0a, 0x0d, 0x0a};

	HttpResponseStream(HttpResponse response) {

		super(response);

		checkChunking(response);

		String method = response.getRequest().getMethod();

		if (method != null && method.charAt(0) == 'H' && method.equals("HEAD")) {
			_bwritecontent = false;
		}
	}

	void checkChunking(HttpResponse response) {

		if (_busechunk) {
			response.setHeader("Transfer-Encoding", "chunked");
		} else {
			response.removeHeader("Transfer-Encoding", "chunked");
		}
	}

	@Override
	public void write(int b) throws IOException {

		if (_bsuspended || !_bwritecontent) {
			return;
		}

		if (_busechunk) {
			super.write(0x31);
			super.write(CRLF, 0, 2);
		}

		super.write(b);

		if (_busechunk) {
			super.write(CRLF, 0, 2);
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int offset, int length) throws IOException {

		if (_bsuspended || !_bwritecontent) {
			return;
		}

		// Zero-length writes emit nothing, since a chunk of size zero would be read as the last
		// one.
		if (length > 0) {

			if (_busechunk) {
				// The chunk size line is the length in lowercase hex: 300 bytes gives "12c".
				super.write(Integer.toHexString(length).getBytes());
				super.write(CRLF, 0, 2);
			}

			super.write(b, offset, length);

			if (_busechunk) {
				super.write(CRLF, 0, 2);
			}
		}
	}

	@Override
	public void close() throws IOException {

		if (_bsuspended) {
			throw new IOException();
		}

		if (!_bwritecontent) {
			super.close();
			return;
		}

		if (_busechunk) {

			super.write(LASTCHUNKTRAILERCRLF, 0, LASTCHUNKTRAILERCRLF.length);
		}
		super.close();
	}
}
