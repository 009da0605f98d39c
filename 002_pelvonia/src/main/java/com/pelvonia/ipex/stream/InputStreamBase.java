package com.pelvonia.ipex.stream;

import com.pelvonia.iconv.Converter;
import com.pelvonia.iconv.ConverterFactory;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.Reader;

/**
 * Base of the parser input streams: holds the byte stream or character reader an entity is read
 * from, the encoding given for it, and its system identifier.
 * <p>
 * Chars are decoded one at a time, so the parser can switch the encoding with setEncoding once it
 * has read the encoding declaration. Everything read is kept, so seekBegin can read the entity
 * again. A byte stream starts as UTF-8 unless a byte order mark or the first bytes of
 * "&lt;?" show UTF-16 (see analyzeEncoding).
 */
public class InputStreamBase {
	/** returned by getChar at the end and for bytes that cannot be decoded */
	private static final char EOFCHAR = (char) 0xFFFF;

	// encoding types, as in OutputStreamBase: UTF-16 big-endian, UTF-16 little-endian, converter
	private static final short MOTO = 0;
	private static final short INTEL = 1;
	private static final short CNVT = 4;

	protected String _strURI;
	protected String _strOriginalURI;
	protected java.io.InputStream _stream;
	protected Reader _reader;
	protected String _strEncoding;

	private short _encodingType = -1;
	private Converter _converter;
	/** true when a byte order mark or the first bytes fixed UTF-16; a declaration then keeps it */
	private boolean _b16Detected;
	private boolean _bAnalyzed;

	/** everything read so far: bytes of _stream or chars of _reader */
	private byte[] _buf;
	private char[] _cbuf;
	private int _nLen;
	private int _nPos;
	/** first position after the byte order mark */
	private int _nStart;
	private boolean _bEnd;

	/** decoded chars not handed out yet, the next one on top */
	private char[] _stack = new char[8];
	private int _nStack;
	private char[] _szWide = new char[4];

	/** one decoded char kept by isEof for the next getChar */
	private boolean _bNextReady;
	private char _cNextChar;
	/** byte position before _cNextChar was decoded, or -1 if unknown */
	private int _nMark = -1;

	private int _nLine;
	private Exception _exception;

	protected InputStreamBase(java.io.InputStream stream, String encoding) {
		_stream = stream;
		_strEncoding = encoding;
	}
	protected InputStreamBase(java.io.InputStream stream) {
		this(stream, null);
	}
	protected InputStreamBase(Reader reader) {
		_reader = reader;
	}
	protected InputStreamBase() {
	}

	/**
	 * @return true when no char is left
	 */
	public boolean isEof() {
		return !peek();
	}

	/**
	 * @return the next char, or 0xFFFF at the end or for input that cannot be decoded
	 */
	public char getChar() {
		if (!peek())
			return EOFCHAR;
		_bNextReady = false;
		if (_cNextChar == '\n')
			_nLine++;
		return _cNextChar;
	}

	/**
	 * @return the number of line breaks read so far
	 */
	public int getLineNumber() {
		return _nLine;
	}

	/**
	 * Goes back to the first char, after any byte order mark; the encoding in use is kept.
	 */
	public void seekBegin() {
		_nPos = _nStart;
		_nStack = 0;
		_bNextReady = false;
		_nLine = 0;
		if (_converter != null)
			_converter.reset();
	}

	/**
	 * Chooses the encoding of the following bytes. A stream found to be UTF-16 stays so. A
	 * character stream needs no encoding and always accepts.
	 *
	 * @return false when the encoding is not supported
	 */
	public boolean setEncoding(String strEncoding) {
		if (strEncoding == null)
			return false;
		if (_reader != null) {
			_strEncoding = strEncoding;
			return true;
		}
		String enc = strEncoding.toLowerCase();
		boolean b16 = enc.equals("utf-16") || enc.equals("utf-16be") || enc.equals("utf-16le")
				|| enc.equals("iso-10646-ucs-2") || enc.equals("ucs-2");
		if (_b16Detected || (b16 && _bAnalyzed)) {
			// The bytes read so far already fixed the form; a declaration cannot change it.
			_strEncoding = strEncoding;
			return true;
		}
		short type;
		Converter converter = null;
		if (b16) {
			type = enc.equals("utf-16le") ? INTEL : MOTO;
		} else {
			converter = ConverterFactory.getInstance(enc);
			if (converter == null)
				return false;
			type = CNVT;
		}
		// A char decoded ahead by isEof is decoded again with the new encoding.
		if (_bNextReady && _nMark >= 0) {
			_nPos = _nMark;
			_nStack = 0;
			_bNextReady = false;
		}
		_encodingType = type;
		_converter = converter;
		_strEncoding = strEncoding;
		return true;
	}

	/**
	 * @return the encoding given or declared, else the one found from the first bytes
	 */
	public String getEncoding() {
		if (_strEncoding != null)
			return _strEncoding;
		if (_encodingType == MOTO || _encodingType == INTEL)
			return "utf-16";
		if (_converter != null)
			return _converter.getName();
		return null;
	}

	public String getURI() {
		return _strURI;
	}

	public String getOriginalURI() {
		return _strOriginalURI;
	}

	/**
	 * @return the I/O or decoding failure met last, or null
	 */
	public Exception getException() {
		return _exception;
	}

	/**
	 * Closes the stream or reader. A failure is kept for getException.
	 */
	public boolean close() {
		try {
			if (_stream != null)
				_stream.close();
			if (_reader != null)
				_reader.close();
		} catch (IOException e) {
			_exception = e;
			return false;
		}
		return true;
	}

	/**
	 * Replaces the byte stream; reading starts again from its first byte.
	 */
	protected void setStream(java.io.InputStream stream) {
		_stream = stream;
		_reader = null;
		_buf = null;
		_nLen = _nPos = _nStart = 0;
		_bEnd = false;
		_nStack = 0;
		_bNextReady = false;
		_nLine = 0;
		_bAnalyzed = false;
		if (_b16Detected) {
			_b16Detected = false;
			_encodingType = -1;
			_converter = null;
		}
	}

	/**
	 * Looks at the first bytes: a byte order mark (FE FF, FF FE, EF BB BF) is skipped and fixes the
	 * encoding, and "&lt;?" in either UTF-16 byte order fixes UTF-16. Otherwise the encoding given
	 * before stays, else UTF-8 is taken.
	 */
	protected void analyzeEncoding() {
		int b0 = byteAt(0), b1 = byteAt(1), b2 = byteAt(2), b3 = byteAt(3);
		if (b0 == 0xFE && b1 == 0xFF) {
			_encodingType = MOTO;
			_nStart = 2;
		} else if (b0 == 0xFF && b1 == 0xFE) {
			_encodingType = INTEL;
			_nStart = 2;
		} else if (b0 == 0x00 && b1 == 0x3C && b2 == 0x00 && b3 == 0x3F) {
			_encodingType = MOTO;
		} else if (b0 == 0x3C && b1 == 0x00 && b2 == 0x3F && b3 == 0x00) {
			_encodingType = INTEL;
		} else {
			if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
				_nStart = 3;
			if (_encodingType == -1 && (_strEncoding == null || !setEncoding(_strEncoding)))
				setEncoding("utf-8");
			return;
		}
		_converter = null;
		_b16Detected = true;
	}

	/**
	 * Override to keep "\r\n" and "\r"; by default both are read as "\n".
	 */
	protected boolean isNormalizeNewLine() {
		return true;
	}

	/**
	 * Decodes the next char into _cNextChar unless one is ready.
	 */
	private boolean peek() {
		if (_bNextReady)
			return true;
		if (_stream == null && _reader == null)
			return false;
		if (!_bAnalyzed) {
			if (_stream != null) {
				analyzeEncoding();
				if (_encodingType == -1)
					setEncoding("utf-8");
			} else if (charAt(0) == 0xFEFF) {
				_nStart = 1;
			}
			_bAnalyzed = true;
			_nPos = _nStart;
		}
		_nMark = (_nStack == 0) ? _nPos : -1;
		int c = nextChar();
		if (c == -1)
			return false;
		if (c == '\r' && isNormalizeNewLine()) {
			int d = nextChar();
			if (d != '\n' && d != -1)
				push((char) d);
			c = '\n';
		}
		_cNextChar = (char) c;
		_bNextReady = true;
		return true;
	}

	private void push(char c) {
		if (_nStack == _stack.length) {
			char[] stack = new char[_stack.length * 2];
			System.arraycopy(_stack, 0, stack, 0, _nStack);
			_stack = stack;
		}
		_stack[_nStack++] = c;
	}

	/**
	 * @return the next decoded char, or -1 at the end
	 */
	private int nextChar() {
		if (_nStack > 0)
			return _stack[--_nStack];
		if (_reader != null)
			return charAt(_nPos) == -1 ? -1 : charAt(_nPos++);

		if (_encodingType == MOTO || _encodingType == INTEL) {
			int b0 = byteAt(_nPos);
			if (b0 == -1)
				return -1;
			int b1 = byteAt(_nPos + 1);
			if (b1 == -1) {
				_nPos++;
				return decodeError("odd byte at the end of UTF-16 input");
			}
			_nPos += 2;
			return _encodingType == MOTO ? (b0 << 8) | b1 : (b1 << 8) | b0;
		}

		boolean bPartial = false;
		for (;;) {
			int b = byteAt(_nPos);
			if (b == -1)
				return bPartial ? decodeError("incomplete byte sequence at the end") : -1;
			_nPos++;
			// A zero byte would reset the converter; it is handed out as char 0.
			if (b == 0)
				return 0;
			short ret = _converter.toWideChar(b, _szWide);
			if (ret == 1) {
				bPartial = true;
				continue;
			}
			if (ret != 2)
				return decodeError("byte 0x" + Integer.toHexString(b) + " is not valid in " + _converter.getName());
			if (_szWide[0] == 0) {
				// consumed without a char, e.g. an escape sequence
				bPartial = false;
				continue;
			}
			int n = 1;
			while (n < _szWide.length && _szWide[n] != 0)
				n++;
			for (int i = n - 1; i > 0; i--)
				push(_szWide[i]);
			return _szWide[0];
		}
	}

	private int decodeError(String strMessage) {
		_exception = new CharConversionException(strMessage);
		if (_converter != null)
			_converter.reset();
		return EOFCHAR;
	}

	/**
	 * @return the byte at n (0 to 255), reading more as needed, or -1 past the end
	 */
	private int byteAt(int n) {
		while (n >= _nLen && !_bEnd) {
			if (_buf == null)
				_buf = new byte[8192];
			else if (_nLen == _buf.length) {
				byte[] buf = new byte[_buf.length * 2];
				System.arraycopy(_buf, 0, buf, 0, _nLen);
				_buf = buf;
			}
			try {
				int nRead = _stream.read(_buf, _nLen, _buf.length - _nLen);
				if (nRead < 0)
					_bEnd = true;
				else
					_nLen += nRead;
			} catch (IOException e) {
				_exception = e;
				_bEnd = true;
			}
		}
		return n < _nLen ? (_buf[n] & 0xFF) : -1;
	}

	/**
	 * @return the char at n of the reader, reading more as needed, or -1 past the end
	 */
	private int charAt(int n) {
		while (n >= _nLen && !_bEnd) {
			if (_cbuf == null)
				_cbuf = new char[8192];
			else if (_nLen == _cbuf.length) {
				char[] buf = new char[_cbuf.length * 2];
				System.arraycopy(_cbuf, 0, buf, 0, _nLen);
				_cbuf = buf;
			}
			try {
				int nRead = _reader.read(_cbuf, _nLen, _cbuf.length - _nLen);
				if (nRead < 0)
					_bEnd = true;
				else
					_nLen += nRead;
			} catch (IOException e) {
				_exception = e;
				_bEnd = true;
			}
		}
		return n < _nLen ? _cbuf[n] : -1;
	}
}
