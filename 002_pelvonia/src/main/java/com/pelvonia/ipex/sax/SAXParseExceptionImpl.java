/*
 * SAX parse exception that carries one of the numeric FE_ codes below, so callers can branch on
 * getCode. The constructors that mirror SAXParseException store FE_NONE; only the (short, String,
 * Locator) constructor stores a real code. getMessage builds its text with
 * SAXParseExceptionFormatterImpl and adds the stored message in parentheses as a hint.
 */
package com.pelvonia.ipex.sax;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

public class SAXParseExceptionImpl extends SAXParseException {
	/**
	 * Fixed serialization id; changing it stops earlier serialized instances from being read back.
	 */
	private static final long serialVersionUID = -3314911432164168322L;

	/**
	 * Stored by every constructor except the one that takes a code.
	 */
	public static final short FE_NONE = 0;

	/**
	 * The codes run from 1 to 52 with no gaps. Each value is what getCode reports, so renumbering
	 * one changes what callers see.
	 */
	public static final short FE_UNEXPECTED_CHAR = 1;
	public static final short FE_UNEXPECTED_TOKEN = 2;
	public static final short FE_UNEXPECTED_COMMENT = 3;
	public static final short FE_UNEXPECTED_XMLDECL = 4;
	public static final short FE_UNEXPECTED_PI = 5;
	public static final short FE_UNEXPECTED_ELEMENT = 6;
	public static final short FE_UNEXPECTED_CHARDATA = 7;

	public static final short FE_INVALID_PEREF = 8;
	public static final short FE_INVALID_DOCTYPENAME = 9;
	public static final short FE_INVALID_ELEMENTNAME = 10;
	public static final short FE_INVALID_PECONTENT = 11;
	public static final short FE_INVALID_ELEMENTCONTENTNAME = 12;
	public static final short FE_INVALID_CONTENTMODEL = 13;
	public static final short FE_INVALID_ATTLISTENUMNAME = 14;
	public static final short FE_INVALID_ATTLISTENUMCONTENT = 15;
	public static final short FE_INVALID_ENTITYNAME = 16;
	public static final short FE_INVALID_NDATANAME = 17;
	public static final short FE_INVALID_NOTATIONNAME = 18;
	public static final short FE_INVALID_COMMENT = 19;
	public static final short FE_INVALID_PINAME = 20;
	public static final short FE_INVALID_PI = 21;
	public static final short FE_INVALID_VERSIONNUM = 22;
	public static final short FE_INVALID_STANDALONE = 23;
	public static final short FE_INVALID_ATTRIBUTENAME = 24;
	public static final short FE_INVALID_CHARREF = 25;
	public static final short FE_INVALID_ENTITYREF = 26;
	public static final short FE_INVALID_PUBID = 27;
	public static final short FE_INVALID_PENAME = 28;
	public static final short FE_INVALID_ATTRTYPE = 29;
	public static final short FE_INVALID_ELEMENTTYPE = 30;
	public static final short FE_INVALID_CHARDATA = 31;

	public static final short FE_NO_DOCUMENTELEMENT = 32;

	public static final short FE_UNDEFINED_PEREF = 33;

	public static final short FE_UNSUPPORTED_ENCODING = 34;
	public static final short FE_FAIL_LOADEXTERNALSUBSET = 35;
	public static final short FE_FAIL_LOADEXTERNALPE = 36;
	public static final short FE_FAIL_LOADEXTERNALGE = 37;
	public static final short FE_RECURSIVE_PEREF = 38;

	public static final short FE_INVALID_ELEMENT_NEST = 39;
	public static final short FE_DUPLICATED_ATTRIBUTE = 40;
	public static final short FE_DUPLICATED_NAMESPACE = 41;
	public static final short FE_INVALID_ATTRIBUTE_VALUE = 42;
	public static final short FE_INVALID_NAMESPACEPREFIX = 43;
	public static final short FE_INVALID_NAMESPACEURI = 44;
	public static final short FE_UNDEFINED_NAMESPACE_REFERENCE = 45;
	public static final short FE_UNDEFINED_ENTITY_REFERENCE = 46;
	public static final short FE_INVALID_ENTITY_REFERENCE = 47;
	public static final short FE_RECURSIVE_ENTITY_REFERENCE = 48;
	public static final short FE_INVALID_ATTRIBUTE_DEFAULTVALUE = 49;
	public static final short FE_UNSUPPORTED = 50;
	public static final short FE_FAIL_OPEN_DOCUMENT = 51;
	public static final short FE_FAIL_PARSE = 52;

	/**
	 * Error code returned by getCode; it stays FE_NONE unless the code constructor set it.
	 */
	private short _code;

	public SAXParseExceptionImpl(String message, Locator locator) {
		super(message, locator);
		_code = FE_NONE;
	}

	public SAXParseExceptionImpl(String message, Locator locator,
			Exception e) {
		super(message, locator, e);
		_code = FE_NONE;
	}

	public SAXParseExceptionImpl(String message, String publicId,
			String systemId, int lineNumber, int columnNumber) {
		super(message, publicId, systemId, lineNumber, columnNumber);
		_code = FE_NONE;
	}

	public SAXParseExceptionImpl(String message, String publicId,
			String systemId, int lineNumber, int columnNumber,
			Exception e) {
		super(message, publicId, systemId, lineNumber, columnNumber, e);
		_code = FE_NONE;
	}

	/**
	 * The message passed here serves as a hint; getMessage puts the formatted text for the code in
	 * front of it.
	 */
	public SAXParseExceptionImpl(short code, String message, Locator locator) {
		super(message, locator);
		_code = code;
	}

	public short getCode() {
		return _code;
	}

	/**
	 * Builds a new formatter on every call. With hint "foo", the result is the formatted text
	 * followed by " (foo)"; with a null hint, it is the formatted text alone.
	 */
	public String getMessage() {
		String strHint = super.getMessage();
		if (strHint == null) {
			return (new SAXParseExceptionFormatterImpl()).format(this);
		} else {
			return (new SAXParseExceptionFormatterImpl()).format(this) + " (" + strHint + ")";
		}
	}
}
