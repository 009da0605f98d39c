/*
 * Servlet output stream that forwards bytes into its Response's buffer, counting them per stream.
 * Writes are refused once the stream is closed, and also, when _writelimit is positive, once the
 * count would pass that limit.
 */
package com.pelvonia.asteria.net.http;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * While suspended, writes are silently discarded but flush and close throw.
 */
public class ResponseStream extends ServletOutputStream {
	protected Response _response = null;
	protected boolean _bclosed = false;
	protected boolean _bsuspended = false;
	protected int _writelimit = -1;
	protected int _writecount = 0;

	protected ResponseStream(Response response) {
		_response = response;
	}

	@Override
	public void write(int b) throws IOException {
		if (_bsuspended) return;
		if (_bclosed) throw new IOException("Already closed");
		if ((_writelimit > 0) && (_writecount >= _writelimit)) throw new IOException("Write limit over");
		_response.write(b);
		_writecount++;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int offset, int length) throws IOException {
		if (_bsuspended) return;
		if (_bclosed) throw new IOException("Already closed");
		// The whole length is checked before anything is written, so a write that would pass the
		// limit writes nothing: with limit 10 and 8 bytes written, a 3-byte write fails.
		if ((_writelimit > 0) && ((_writecount + length) > _writelimit)) throw new IOException("Write limit over");
		_response.write(b, offset, length);
		_writecount += length;
	}

	@Override
	public void close() throws IOException {
		if (_bsuspended) throw new IOException();
		// Closing twice is allowed; only the first close flushes.
		if (_bclosed) return;
		_response.flushBuffer();
		_bclosed = true;
	}

	@Override
	public void flush() throws IOException {
		if (_bsuspended || _bclosed) throw new IOException();
		_response.flushBuffer();
	}

	void reset() {
		_writecount = 0;
	}
}
