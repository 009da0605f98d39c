/*
 * Concrete base for input sources: protected constructors pass a byte stream, an optional encoding
 * or a Reader straight to InputStreamBase.
 */
package com.pelvonia.ipex.stream;

import java.io.Reader;

public class InputStream extends InputStreamBase {
	protected InputStream(java.io.InputStream stream, String encoding) {
		super(stream, encoding);
	}
	protected InputStream(java.io.InputStream stream) {
		super(stream);
	}
	protected InputStream(Reader reader) {
		super(reader);
	}
	protected InputStream() {
	}
}
