package com.pelvonia.asteria.flowengine2.thinclient.util;

/**
 * Base64 for binary values and streams in thin client messages. Encoding writes no line breaks;
 * decoding skips line breaks and other characters outside the alphabet.
 */
public class Base64 {

	private Base64() {
	}

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
