package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream whose bytes are produced on demand by fillNextBytes. Produced bytes go through an
 * internal buffer, so subclasses always get room for a full chunk whatever the caller asks for.
 */
abstract class FbInputStream extends InputStream {

	private static final int BUFFER_SIZE = 8192;

	private final byte[] _buffer = new byte[BUFFER_SIZE];
	private int _pos = 0;
	private int _limit = 0;
	private boolean _eof = false;

	/**
	 * Writes the next bytes into buffer from startPos up to endPos (inclusive).
	 * @return the number of bytes written, or -1 when there are no more
	 */
	protected abstract int fillNextBytes(byte[] buffer, int startPos, int endPos) throws IOException;

	private boolean fill() throws IOException {
		while (_pos >= _limit) {
			if (_eof) {
				return false;
			}
			int n = fillNextBytes(_buffer, 0, _buffer.length - 1);
			if (n < 0) {
				_eof = true;
				return false;
			}
			_pos = 0;
			_limit = n;
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		if (!fill()) {
			return -1;
		}
		return _buffer[_pos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		int n = Math.min(len, _limit - _pos);
		System.arraycopy(_buffer, _pos, b, off, n);
		_pos += n;
		return n;
	}

	@Override
	public int available() {
		return _limit - _pos;
	}
}
