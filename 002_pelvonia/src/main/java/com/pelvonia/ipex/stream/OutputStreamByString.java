/*
 * Accumulates output in a StringWriter. The encoding always reads as utf-16, and setEncoding
 * refuses every change.
 */
package com.pelvonia.ipex.stream;

import java.io.StringWriter;

public class OutputStreamByString extends OutputStream {
	public OutputStreamByString() {
		super(new StringWriter());
	}
	public boolean setEncoding(String strEncoding) {
		return false;
	}
	public String getEncoding() {
		return "utf-16";
	}
	public String getString() {
		// Flushes before reading so that pending output lands in the StringWriter.
		flush();
		return getWriter().toString();
	}
}
