/*
 * Reads an InputStream in fixed chunks so that callers can look at the next byte with peek before
 * taking it with read. All read paths share _buffer, _pos and _count, and refill only once _pos
 * reaches _count.
 */
package com.pelvonia.asteria.net.http;

import java.io.IOException;
import java.io.InputStream;

class HttpInputStream extends InputStream {
    public static final int BUFFERSIZE = 4096;

    private InputStream _stream;
    private byte[] _buffer;
    private int _pos = 0;
    private int _count = 0;

    public HttpInputStream(InputStream stream) {
	this(stream, BUFFERSIZE);
    }

    public HttpInputStream(InputStream stream, int buffersize) {
	_stream = stream;
	_buffer = new byte[buffersize];
    }

    public int peek() throws IOException {
	if(_pos >= _count) {
	    // At end of stream _count becomes -1 and peek returns -1; any later call tries to refill
	    // again.
	    _count = _stream.read(_buffer, 0, _buffer.length);
	    _pos = 0;
	    if(_pos >= _count) {
		return -1;
	    }
	}
	return ((int)_buffer[_pos]) & 0xff;
    }

    public int read() throws IOException {
	int c = peek();
	_pos++;
	return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
	if(_pos >= _count) {
	    peek();
	}
	// Returns only bytes already buffered, so fewer than len may come back; at end of stream
	// _count is -1, so len becomes -1 and signals the end.
	if(len > (_count - _pos)) {
	    len = _count - _pos;
	}
	if(len > 0) {
	    System.arraycopy(_buffer, _pos, b, off, len);
	    _pos += len;
	}
	return len;
    }

    public int available() throws IOException {
	return (_count - _pos) + _stream.available();
    }

    public void close() throws IOException {
	if(_stream == null) {
	    return;
	}
	_stream.close();
	_stream = null;
	_buffer = null;
    }
}
