/*
 * Reads input from a whole byte array, or from an offset-and-length slice of it, wrapped in
 * ByteArrayInputStream.
 */
package com.pelvonia.ipex.stream;

import java.io.ByteArrayInputStream;

public class InputStreamByByte extends InputStream {
	public InputStreamByByte(byte[] buf) {
		super(new ByteArrayInputStream(buf));
	}
	public InputStreamByByte(byte[] buf, int offset, int length) {
		super(new ByteArrayInputStream(buf, offset, length));
	}
}
