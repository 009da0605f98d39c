/*
 * Collects the bytes of an HTTP request into a growable array as they are read through an
 * HttpInputStream, or reads them back from a fixed array when built from bytes alone. read stores
 * each byte at _pos, and getNextLine uses read to record one line's span in _next_start and
 * _next_end.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.NetException;

import java.io.IOException;

class HttpInputBuffer {
    protected HttpInputStream _stream;
    protected byte[] _buffer;
    protected int _pos = 0;
    protected int _maxsize;
    protected int _next_start;
    protected int _next_end;

    HttpInputBuffer() {
    }

    HttpInputBuffer(HttpInputStream stream, int initialsize, int maxsize) {
	_stream = stream;
	_buffer = new byte[initialsize];
	_maxsize = maxsize;
    }

    HttpInputBuffer(byte[] buffer) {
	_stream = null;
	_buffer = buffer;
    }

    byte[] getBuffer() {
	return _buffer;
    }

    int getPos() {
	return _pos;
    }

    int getLength() {
	return _pos;
    }

    /**
     * Marks the bytes from the current position through the next '\n', newline included, so
     * _next_end ends up one past the newline.
     */
    void getNextLine() throws IOException, NetException {
	_next_start = _pos;
	int c;
	do {
	    c = read();
	    if(c < 0) {
		// End of stream before a line end
		throw new IOException("Can not read");
	    }
	} while(c != '\n');
	_next_end = _pos;
    }

    int peek() throws IOException {
	return (_stream != null)
	    ? _stream.peek() : _buffer[_pos] & 0xff;
    }

    int read() throws IOException, NetException {
	if(_stream == null) {
	    return _buffer[_pos++] & 0xff;
	}
	int c = _stream.read();
	if(c >= 0) {
	    // Capacity doubles up to _maxsize: with an initial size of 300 and a maximum of 2048 it
	    // goes 300, 600, 1200, 2048, and the next byte after that throws NetException.
	    if(_pos >= _buffer.length) {
		if(_buffer.length >= _maxsize) {
		    throw new NetException("Too Large");
		}
		int nextsize = _buffer.length * 2;
		if(nextsize > _maxsize) {
		    nextsize = _maxsize;
		}
		byte[] newbuffer = new byte[nextsize];
		System.arraycopy(_buffer, 0, newbuffer, 0, _buffer.length);
		_buffer = newbuffer;
	    }
	    _buffer[_pos++] = (byte)c;
	}
	return c;
    }
}
