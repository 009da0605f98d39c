/*
 * Holds content either as bytes or as a string. Both fields are transient, so they come back null
 * after Java deserialization.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

public class StreamContentDefault extends StreamContent {

	private static final long serialVersionUID = 723190819982400426L;

	private transient byte[] _byteValue = null;
	private transient String _strValue = null;

	public StreamContentDefault () {
	}

	public StreamContentDefault (byte[] byteValue) {
		_byteValue = byteValue;
	}

	public StreamContentDefault (String stringValue) {
		_strValue = stringValue;
	}

	public byte[] getByteValue() {
		return _byteValue;
	}

	public void setByteValue(byte[] _byteValue) {
		this._byteValue = _byteValue;
	}

	public String getStrValue() {
		return _strValue;
	}

	public void setStrValue(String _strValue) {
		this._strValue = _strValue;
	}

}
