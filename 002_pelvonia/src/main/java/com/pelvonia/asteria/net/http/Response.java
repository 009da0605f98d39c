/*
 * Buffers response body bytes in a fixed array and writes them to the output stream given by
 * setStream, optionally copying each flushed chunk to a numbered dump file. A ResponseStream,
 * created lazily by getOutputStream or getWriter, forwards bytes into write, and the PrintWriter
 * from getWriter wraps that same stream. The first flushBuffer marks the response committed; after
 * that, reset, resetBuffer and setBufferSize throw and the header setters are ignored. setStream
 * must be called before any flush, because flushBuffer writes straight to _output.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.util.RequestUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

public class Response implements ServletResponse {
	protected boolean _commited = false;
	protected boolean _included = false;
	protected byte[] _buffer = null;
	protected int _bufferCount = 0;
	/**
	 * Counts every byte accepted by write, including bytes still in the buffer, so it can be
	 * larger than what has reached _output.
	 */
	protected long _contentcount = 0;
	protected String _encoding = null;
	protected long _contentLength = -1;
	protected String _contentType = null;
	protected Locale _locale = Locale.getDefault();

	protected ResponseStream _stream = null;
	protected PrintWriter _writer = null;
	protected OutputStream _output = null;
	protected HttpRequest _request = null;

	protected OutputStream _dumpstream = null;

	Response(int buffersize) {
		_buffer = new byte[buffersize];
	}

	public long getWritedContentLength() {
		return _contentcount;
	}

	public void setStream(OutputStream output) {
		_output = output;
	}

	HttpRequest getRequest() {
		return _request;
	}

	void setRequest(HttpRequest request) {
		_request = request;
	}

	/**
	 * Tries base0.response, base1.response and so on, and opens the first name that does not
	 * exist; if opening fails, _dumpstream stays null and the dump methods do nothing.
	 */
	void setDumpMode(String filenamebase) {
		int i = 0;
		File file = null;

		for (i = 0; ; i++) {
			file = new File(filenamebase + Integer.toString(i) + ".response");
			if (! file.exists()) { break; }
		}
		try {
			_dumpstream = new FileOutputStream(file);
		}
		catch (Exception ex) {
		}
	}

	void closeDumpMode() {
		if (_dumpstream != null) {
			try {
				_dumpstream.close();
			}
			catch (IOException ex) {
			}
		}
	}

	void dump(byte[] b) {
		if (_dumpstream != null && b != null && b.length > 0) {
			try {
				_dumpstream.write(b);
				_dumpstream.flush();
			}
			catch (Exception ex) {
			}
		}
	}

	void dump(byte[] b, int off, int len) {
		if (_dumpstream != null && b != null && len > 0) {
			try {
				_dumpstream.write(b, off, len);
				_dumpstream.flush();
			}
			catch (Exception ex) {
			}
		}
	}

	void dump(int b) {
		if (_dumpstream != null) {
			try {
				_dumpstream.write(b);
				_dumpstream.flush();
			}
			catch (Exception ex) {
			}
		}
	}

	public ResponseStream createOutputStream() throws IOException {
		return new ResponseStream(this);
	}

	/**
	 * Flushes only when the buffer is full, so the byte always goes in after the flush and the
	 * buffer never overflows.
	 */
	void write(int b) throws IOException {
		if (_bufferCount >= _buffer.length) flushBuffer();
		_buffer[_bufferCount++] = (byte)b;
		_contentcount++;
	}

	/**
	 * Data that fits is copied in one step; otherwise the buffer is flushed and the data goes
	 * through in buffer-sized chunks. With an 8-byte buffer holding 5 bytes and 20 new bytes:
	 * flush, write 8, write 8, then keep the last 4 buffered with _bufferCount at 4.
	 */
	void write(byte[] b, int offset, int length) throws IOException {
		if (length == 0) return;

		if ((_buffer.length - _bufferCount) >= length) {
			System.arraycopy(b, offset, _buffer, _bufferCount, length);
			_bufferCount += length;
			_contentcount += length;
			return;
		}

		flushBuffer();
		do {
			if (length >= _buffer.length) {
				System.arraycopy(b, offset, _buffer, 0, _buffer.length);
				_bufferCount = _buffer.length;
				_contentcount += _buffer.length;
				flushBuffer();
				offset += _buffer.length;
				length -= _buffer.length;
			}
			else {
				// Reached only after flushBuffer, so _bufferCount is 0 here.
				System.arraycopy(b, offset, _buffer, _bufferCount, length);
				_bufferCount += length;
				_contentcount += length;
				length = 0;
			}
		} while (length > 0);
	}

	/**
	 * If no stream was ever requested, one is created so the buffer is still flushed. If a writer
	 * exists, the writer is closed instead of the stream so that characters it holds are encoded
	 * and passed on first.
	 */
	public void finishResponse() throws IOException {
		if (_stream == null) {
			ServletOutputStream os = getOutputStream();
			os.flush();
			os.close();
		}
		else {
			if (_writer != null) {
				_writer.flush();
				_writer.close();
			}
			else {
				_stream.flush();
				_stream.close();
			}
		}
	}

	public void setContentLength(long len) {
		if (_commited || _included) return;
		_contentLength = len;
	}

	@Override
	public void flushBuffer() throws IOException {
		// Set even when the buffer is empty, so a flush with nothing written still commits the
		// response.
		_commited = true;
		if (_bufferCount > 0) {
			try {
				_output.write(_buffer, 0, _bufferCount);
				dump(_buffer, 0, _bufferCount);
			}
			finally {
				// Cleared in finally, so bytes buffered before a failed write are dropped rather
				// than sent again.
				_bufferCount = 0;
			}
		}
	}

	@Override
	public int getBufferSize() {
		return _buffer.length;
	}

	@Override
	public String getCharacterEncoding() {
		// Falls back to ISO-8859-1 when setContentType has supplied no charset.
		return ((_encoding == null) ? "iso-8859-1" : _encoding);
	}

	@Override
	public Locale getLocale() {
		return _locale;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (_stream != null) return _stream;
		_stream = createOutputStream();
		return _stream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (_writer != null) return _writer;
		if (_stream == null) _stream = new ResponseStream(this);
		// The writer encodes with the charset known at this call; a later setContentType does not
		// change it.
		_writer = new PrintWriter(new OutputStreamWriter(_stream, getCharacterEncoding()));
		return _writer;
	}

	@Override
	public boolean isCommitted() {
		return _commited;
	}

	@Override
	public void reset() {
		if (_commited) throw new IllegalStateException();
		if (_included) return;
		// Restarts the stream's write-limit count so discarded bytes do not count toward the
		// limit.
		if (_stream != null) _stream.reset();
		_bufferCount = 0;
		_contentLength = -1;
		_contentType = null;
	}

	@Override
	public void resetBuffer() {
		if (_commited) throw new IllegalStateException();
		_bufferCount = 0;
	}

	@Override
	public void setBufferSize(int size) {
		if (_commited || _bufferCount > 0) throw new IllegalStateException();
		// The buffer only grows; a request for a smaller size keeps the current array.
		if (_buffer.length >= size) return;
		_buffer = new byte[size];
	}

	@Override
	public void setContentLength(int len) {
		setContentLength((long)len);
	}

	@Override
	public void setContentType(String type) {
		if (_commited || _included) return;
		_contentType = type;

		// With a parameter list, the charset is parsed from the type, falling back to ISO-8859-1.
		// Without one, an encoding already set is appended, so "text/html" becomes "text/html;
		// charset=utf-8" once utf-8 is known.
		if (type.indexOf(';') >= 0) {
			_encoding = RequestUtil.parseCharacterEncoding(type);
			if (_encoding == null) _encoding = "iso-8859-1";
		}
		else {
			if (_encoding != null) _contentType = type + "; charset=" + _encoding;
		}
	}

	@Override
	public void setLocale(Locale locale) {
		if (_commited || _included) return;
		_locale = locale;
	}
}
