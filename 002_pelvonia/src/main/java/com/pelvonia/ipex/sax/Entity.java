/*
 * Describes one general entity. It is either internal, holding its replacement text, or external,
 * holding public id, system id and base URI; an external entity with a notation name counts as
 * unparsed. None of the constructors store the name argument.
 */
package com.pelvonia.ipex.sax;

class Entity {
	private String _strValue;

	private String _strPublicId;
	private String _strSystemId;
	private String _strNotationName;
	private String _strBaseURI;

	private boolean _bExternal;

	private int _nLine;

	public Entity(String strName, String strValue, int nLine) {
		_strValue = strValue;
		_bExternal = false;
		_nLine = nLine;
	}

	public Entity(String strName, String strPublicId, String strSystemId, String strBaseURI, int nLine) {
		_strPublicId = strPublicId;
		_strSystemId = strSystemId;
		_strBaseURI = strBaseURI;
		_bExternal = true;
		_nLine = nLine;
	}

	public Entity(String strName, String strPublicId, String strSystemId, String strNotationName, String strBaseURI, int nLine) {
		_strPublicId = strPublicId;
		_strSystemId = strSystemId;
		_strBaseURI = strBaseURI;
		_strNotationName = strNotationName;
		_bExternal = true;
		_nLine = nLine;
	}

	public String getValue() {
		return _strValue;
	}

	public String getPublicId() {
		return _strPublicId;
	}

	public String getSystemId() {
		return _strSystemId;
	}

	public String getBaseURI() {
		return _strBaseURI;
	}

	public boolean isExternal() {
		return _bExternal;
	}

	/**
	 * True only for a non-null, non-empty notation name, so entities built by the first two
	 * constructors always give false.
	 */
	public boolean isUnparsed() {
		return (_strNotationName != null && _strNotationName.length() != 0);
	}

	public int getLine() {
		return _nLine;
	}
}
