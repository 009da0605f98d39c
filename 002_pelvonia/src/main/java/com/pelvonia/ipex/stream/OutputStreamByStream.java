/*
 * Writes to any caller-supplied java.io.OutputStream, with or without a named encoding, by passing
 * both straight to the base.
 */
package com.pelvonia.ipex.stream;

import java.io.UnsupportedEncodingException;

public class OutputStreamByStream extends OutputStream {
	public OutputStreamByStream(java.io.OutputStream stream, String encoding) throws UnsupportedEncodingException {
		super(stream, encoding);
	}
	public OutputStreamByStream(java.io.OutputStream stream) {
		super(stream);
	}
}
