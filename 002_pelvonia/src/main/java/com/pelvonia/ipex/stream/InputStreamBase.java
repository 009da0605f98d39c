package com.pelvonia.ipex.stream;

import java.io.Reader;

/**
 * Base of the parser input streams: holds the byte stream or character reader an entity is read
 * from, the encoding given for it, and its system identifier.
 * <p>
 * Work in progress: the reading members the parser uses (getChar, isEof, getURI, setEncoding,
 * analyzeEncoding, setStream ...) are not written yet.
 */
public class InputStreamBase {
	protected String _strURI;
	protected String _strOriginalURI;
	protected java.io.InputStream _stream;
	protected Reader _reader;
	protected String _strEncoding;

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
}
