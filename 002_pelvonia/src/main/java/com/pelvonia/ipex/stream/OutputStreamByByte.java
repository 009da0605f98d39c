/*
 * Collects written output in memory through ByteArrayOutputStream, optionally encoded with a named
 * charset.
 */
package com.pelvonia.ipex.stream;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class OutputStreamByByte extends OutputStream {
	public OutputStreamByByte(String encoding) throws UnsupportedEncodingException {
		super(new ByteArrayOutputStream(), encoding);
	}
	public OutputStreamByByte() {
		super(new ByteArrayOutputStream());
	}
	public byte[] getBuffer() {
		// Flushes first so pending output reaches the byte array before toByteArray copies it out.
		flush();
		return ((ByteArrayOutputStream) getStream()).toByteArray();
	}
}
