package com.pelvonia.asteria.monitor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Base64 text coding (RFC 4648, no line breaks), and transport of serializable objects as such
 * text between the supervisor and its processes.
 */
public class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Line breaks and other non-alphabet characters in the text are ignored.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	/**
	 * Java-serializes the object and returns the bytes as Base64 text.
	 */
	public static String serialize(Object object) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(object);
		}
		return encode(bos.toByteArray());
	}

	/**
	 * Reverses serialize.
	 */
	public static Object deserialize(String text) throws IOException, ClassNotFoundException {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decode(text)))) {
			return ois.readObject();
		}
	}
}
