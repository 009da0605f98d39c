package com.pelvonia.ipex.stream;

import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Common base for the output variants; the protected constructors allow only subclasses to create
 * instances.
 */
public class OutputStream extends OutputStreamBase {
	protected OutputStream(java.io.OutputStream stream, String encoding) throws UnsupportedEncodingException {
		super(stream, encoding);
	}
	protected OutputStream(java.io.OutputStream stream) {
		super(stream);
	}
	protected OutputStream(Writer writer) {
		super(writer);
	}
	protected OutputStream(String encoding) throws UnsupportedEncodingException {
		super(encoding);
	}
}
