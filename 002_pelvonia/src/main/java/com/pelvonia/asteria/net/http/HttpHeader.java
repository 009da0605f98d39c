package com.pelvonia.asteria.net.http;

import java.io.UnsupportedEncodingException;

/**
 * One HTTP header: a name and its raw value bytes. Names compare without regard to case.
 */
public class HttpHeader {
	private String _name;
	private byte[] _value;

	public HttpHeader(String name, byte[] value) {
		_name = name;
		_value = (value == null) ? new byte[0] : value;
	}

	public HttpHeader(String name, String value) {
		this(name, (value == null) ? null : getBytes(value));
	}

	private static byte[] getBytes(String value) {
		try {
			return value.getBytes("iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			return value.getBytes();
		}
	}

	public String getName() {
		return _name;
	}

	public byte[] getValue() {
		return _value;
	}

	/**
	 * The value bytes read as ISO-8859-1, so every byte maps to one character.
	 */
	public String getStringValue() {
		try {
			return new String(_value, "iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new String(_value);
		}
	}

	public boolean nameEquals(String name) {
		return (_name == null) ? (name == null) : _name.equalsIgnoreCase(name);
	}

	@Override
	public String toString() {
		return _name + ": " + getStringValue();
	}
}
