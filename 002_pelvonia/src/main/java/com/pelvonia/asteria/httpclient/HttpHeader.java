package com.pelvonia.asteria.httpclient;

/**
 * One HTTP header of a request or response.
 */
public class HttpHeader extends NameValuePair {

	public HttpHeader(String name, String value) {
		super(name, value);
	}

	/**
	 * The value, or "" when there is none.
	 */
	public String getValueString() {
		String value = getValue();
		return (value == null) ? "" : value;
	}

	@Override
	public String toString() {
		return getName() + ": " + getValueString();
	}
}
