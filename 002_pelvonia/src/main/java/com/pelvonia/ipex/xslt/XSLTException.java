/*
 * Carries an XSLT processing error as an unchecked exception: a numeric code naming the failure,
 * the DOM node it concerns, a related text, an XPath exception and an extra info object. The short
 * constants are the codes, grouped by the stylesheet construct they report on and numbered in
 * sequence from 0 up to 178. Constructors taking an XSLTExceptionInfo use
 * INVALID_EXTENSION_ELEMENT as the code whatever else they are given. No message is stored:
 * getMessage builds it on each call by handing the whole exception to XSLTExceptionFormatterImpl,
 * so the formatter works from the getters below.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.XPathException;

import org.w3c.dom.Node;

/**
 * Extends RuntimeException, so the throws XSLTException clauses elsewhere only document the error
 * and callers are not forced to catch it.
 */
public class XSLTException extends RuntimeException {
	/**
	 * A fixed value, so Java serialization does not compute one from the class's shape.
	 */
	private static final long serialVersionUID = 8173092161735831770L;

	/**
	 * NONE is code 0; the codes that follow are all distinct, so a handler can switch on getCode.
	 */
	public static final short NONE = 0;
	public static final short INVALID_STYLESHEET_ELEMENT = 1;
	public static final short STYLESHEET_HAS_NO_VERSION = 2;
	public static final short TEXT_IN_TOPLEVEL = 3;
	public static final short INVALID_ELEMENT_IN_TOPLEVEL = 4;
	public static final short INVALID_XSLT_ELEMENT_POSITION = 5;
	public static final short INVALID_CONTENT = 6;
	public static final short UNKNOWN_XSLT_ELEMENT = 7;
	public static final short UNKNOWN_XSLT_ATTRIBUTE = 8;
	public static final short INVALID_ATTRIBUTE_VALUE_TEMPLATE = 9;

	public static final short INVALID_VERSION_ON_STYLESHEET = 10;
	public static final short INVALID_EXTENSIONELEMENTPREFIXES_ON_STYLESHEET = 11;

	public static final short INVALID_URI_REFERENCE_ON_IMPORT = 12;
	public static final short INVALID_DOCUMENT_REFERED_ON_IMPORT = 13;
	public static final short INVALID_URI_REFERENCE_ON_INCLUDE = 14;
	public static final short INVALID_DOCUMENT_REFERED_ON_INCLUDE = 15;
	public static final short NO_HREF_ON_INCLUDE = 16;
	public static final short NO_HREF_ON_IMPORT = 17;

	public static final short NO_ELEMENTS_ON_STRIPSPACE = 18;
	public static final short NO_ELEMENTS_ON_PRESERVESPACE = 19;
	public static final short INVALID_ELEMENTS_ON_STRIPSPACE = 20;
	public static final short INVALID_ELEMENTS_ON_PRESERVESPACE = 21;

	public static final short INVALID_MATCH_ON_TEMPLATE = 22;
	public static final short NEITHER_MATCH_NOR_NAME_ON_TEMPLATE = 23;
	public static final short MODE_SPECIFIED_WITHOUT_MATCH_ON_TEMPLATE = 24;
	public static final short INVALID_NAME_ON_TEMPLATE = 25;
	public static final short INVALID_PRIORITY_ON_TEMPLATE = 26;
	public static final short INVALID_MODE_ON_TEMPLATE = 27;
	public static final short DUPLICATED_NAMEDTEMPLATE_DEFINITION = 28;

	public static final short INVALID_SELECT_ON_APPLYTEMPLATES = 29;
	public static final short INVALID_MODE_ON_APPLYTEMPLATES = 30;
	public static final short INVALID_CONTENT_IN_APPLYTEMPLATES = 31;
	public static final short INVALID_SORT_POSITION = 32;

	public static final short INVALID_SELECT_ON_VALUEOF = 33;
	public static final short NO_SELECT_ON_VALUEOF = 34;
	public static final short INVALID_CONTENT_IN_VALUEOF = 35;

	public static final short INVALID_CONTENT_IN_TEXT = 36;

	public static final short NO_NAME_ON_PROCESSINGINSTRUCTION = 37;
	public static final short INVALID_NAME_ON_PROCESSINGINSTRUCTION = 38;
	public static final short INVALID_CONTENT_IN_PROCESSINGINSTRUCTION = 39;
	public static final short INVALID_VALUE_IN_PROCESSINGINSTRUCTION = 40;

	public static final short INVALID_CONTENT_IN_COMMENT = 41;
	public static final short INVALID_VALUE_IN_COMMENT = 42;

	public static final short INVALID_SELECT_ON_FOREACH = 43;
	public static final short NO_SELECT_ON_FOREACH = 44;

	public static final short INVALID_NAME_ON_ELEMENT = 45;
	public static final short NO_NAME_ON_ELEMENT = 46;
	public static final short INVALID_NAMESPACE_ON_ELEMENT = 47;
	public static final short INVALID_USEATTRIBUTESETS_ON_ELEMENT = 48;

	public static final short INVALID_NAME_ON_ATTRIBUTE = 49;
	public static final short NO_NAME_ON_ATTRIBUTE = 50;
	public static final short INVALID_NAMESPACE_ON_ATTRIBUTE = 51;
	public static final short INVALID_CONTENT_IN_ATTRIBUTE = 52;
	public static final short ADD_ATTRIBUTE_TO_INVALID_NODETYPE = 53;
	public static final short ADD_ATTRIBUTE_TO_ELEMENT_THAT_HAS_CHILD = 54;

	public static final short NO_TEST_ON_IF = 55;
	public static final short INVALID_TEST_ON_IF = 56;

	public static final short INVALID_CONTENT_IN_CHOOSE = 57;

	public static final short INVALID_TEST_ON_WHEN = 58;
	public static final short NO_TEST_ON_WHEN = 59;

	public static final short INVALID_USEATTRIBUTESETS_ON_COPY = 60;

	public static final short INVALID_SELECT_ON_COPYOF = 61;
	public static final short NO_SELECT_ON_COPYOF = 62;
	public static final short INVALID_CONTENT_IN_COPYOF = 63;

	public static final short INVALID_NAME_ON_CALLTEMPLATE = 64;
	public static final short NO_NAME_ON_CALLTEMPLATE = 65;
	public static final short INVALID_CONTENT_IN_CALLTEMPLATE = 66;
	public static final short UNDEFINED_NAMED_TEMPLATE = 67;

	public static final short INVALID_NAME_ON_VARIABLE = 68;
	public static final short NO_NAME_ON_VARIABLE = 69;
	public static final short INVALID_SELECT_ON_VARIABLE = 70;
	public static final short INVALID_CONTENT_IN_VARIABLE = 71;
	public static final short DUPLICATED_VARIABLE_DEFINITION = 72;
	public static final short DUPLICATED_WITHPARAM_DEFINITION = 73;

	public static final short INVALID_SELECT_ON_SORT = 74;
	public static final short NO_SELECT_ON_SORT = 75;
	public static final short INVALID_LANG_ON_SORT = 76;
	public static final short INVALID_DATATYPE_ON_SORT = 77;
	public static final short INVALID_ORDER_ON_SORT = 78;
	public static final short INVALID_CASEORDER_ON_SORT = 79;

	public static final short INVALID_EXTENSIONELEMENTPREFIXES_ON_LITERALRESULTELEMENT = 80;
	public static final short INVALID_ATTRIBUTE_ON_LITERALRESULTELEMENT = 81;
	public static final short INVALID_USEATTRIBUTESETS_ON_LITERALRESULTELEMENT = 82;

	public static final short INVALID_TERMINATE_ON_MESSAGE = 83;
	public static final short TERMINATE_BY_MESSAGE = 84;
	public static final short INVALID_APPLYIMPORTS_POSITION = 85;

	public static final short INVALID_LEVEL_ON_NUMBER = 86;
	public static final short INVALID_COUNT_ON_NUMBER = 87;
	public static final short INVALID_FROM_ON_NUMBER = 88;
	public static final short INVALID_VALUE_ON_NUMBER = 89;
	public static final short INVALID_FORMAT = 90;
	public static final short INVALID_GROUPINGSIZE = 91;
	public static final short INVALID_GROUPINGSEPARATOR = 92;

	public static final short INVALID_CDATASECTIONELEMENTS_ON_OUTPUT = 93;
	public static final short INVALID_INDENT_ON_OUTPUT = 94;
	public static final short INVALID_STANDALONE_ON_OUTPUT = 95;
	public static final short INVALID_METHOD_ON_OUTPUT = 96;
	public static final short INVALID_VERSION_ON_OUTPUT = 97;
	public static final short INVALID_OMITXMLDECLARATION_ON_OUTPUT = 98;
	public static final short DUPLICATED_ATTRIBUTE_ON_OUTPUT = 99;

	public static final short INVALID_NAME_ON_ATTRIBUTESET = 100;
	public static final short NO_NAME_ON_ATTRIBUTESET = 101;
	public static final short INVALID_CONTENT_IN_ATTRIBUTESET = 102;

	public static final short INVALID_NAME_ON_KEY = 103;
	public static final short NO_NAME_ON_KEY = 104;
	public static final short INVALID_MATCH_ON_KEY = 105;
	public static final short NO_MATCH_ON_KEY = 106;
	/**
	 * Besides its own meaning, this is the fixed code for every exception built from an
	 * XSLTExceptionInfo.
	 */
	public static final short INVALID_USE_ON_KEY = 107;
	public static final short NO_USE_ON_KEY = 108;
	public static final short INVALID_CONTENT_IN_KEY = 109;

	public static final short INVALID_NAME_ON_DECIMALFORMAT = 110;
	public static final short INVALID_DECIMALSEPARATOR_ON_DECIMALFORMAT = 111;
	public static final short INVALID_GROUPINGSEPARATOR_ON_DECIMALFORMAT = 112;
	public static final short INVALID_PERCENT_ON_DECIMALFORMAT = 113;
	public static final short INVALID_MINUSSIGN_ON_DECIMALFORMAT = 114;
	public static final short INVALID_PERMILLE_ON_DECIMALFORMAT = 115;
	public static final short INVALID_ZERODIGIT_ON_DECIMALFORMAT = 116;
	public static final short INVALID_DIGIT_ON_DECIMALFORMAT = 117;
	public static final short INVALID_PATTERNSEPARATOR_ON_DECIMALFORMAT = 118;
	public static final short INVALID_CONTENT_IN_DECIMALFORMAT = 119;
	public static final short DUPLICATED_DECIMALFORMAT_DEFINITION = 120;
	public static final short INVALID_DECIMALFORMAT = 121;

	public static final short INVALID_CONTENT_IN_NAMESPACEALIAS = 122;
	public static final short INVALID_STYLESHEETPREFIX_ON_NAMESPACEALIAS = 123;
	public static final short NO_STYLESHEETPREFIX_ON_NAMESPACEALIAS = 124;
	public static final short INVALID_RESULTPREFIX_ON_NAMESPACEALIAS = 125;
	public static final short NO_RESULTPREFIX_ON_NAMESPACEALIAS = 126;
	public static final short DUPLICATED_NAMESPACEALIAS_DEFINITION = 127;


	public static final short INVALID_EXCLUDE_RESULT_PREFIXES = 128;

	public static final short PRIORITY_SPECIFIED_WITHOUT_MATCH_ON_TEMPLATE = 129;



	public static final short INVALID_CONTENT_IN_STRIPSPACE = 130;
	public static final short INVALID_CONTENT_IN_PRESERVESPACE = 131;

	public static final short INVALID_CONTENT_IN_INCLUDE = 132;
	public static final short INVALID_CONTENT_IN_IMPORT = 133;

	public static final short INVALID_DISABLEOUTPUTESCAPING_ON_TEXT = 134;
	public static final short INVALID_MEDIATYPE_ON_OUTPUT = 135;
	public static final short INVALID_CONTENT_IN_SORT = 136;
	public static final short INVALID_DISABLEOUTPUTESCAPING_ON_VALUEOF = 137;
	public static final short INVALID_LETTERVALUE = 138;
	public static final short INVALID_LANG = 139;

	public static final short INVALID_VERSION_ON_LITERALRESULTELEMENT = 140;
	public static final short INVALID_IMPORT_POSITION = 141;

	public static final short INVALID_USEATTRIBUTESETS_ON_ATTRIBUTESET = 142;
	public static final short RECURSIVE_USEATTRIBUTESETS_ON_ATTRIBUTESET = 143;

	public static final short INVALID_EXTENSION_ELEMENT = 144;
	public static final short INVALID_CONTENT_IN_OUTPUT = 145;
	public static final short INVALID_CONTENT_IN_APPLYIMPORTS = 146;
	public static final short INVALID_CONTENT_IN_NUMBER = 147;
	public static final short INVALID_FORMAT_ON_NUMBER = 148;
	public static final short INVALID_LANG_ON_NUMBER = 149;
	public static final short INVALID_LETTERVALUE_ON_NUMBER = 150;
	public static final short INVALID_GROUPINGSEPARATOR_ON_NUMBER = 151;
	public static final short INVALID_GROUPINGSIZE_ON_NUMBER = 152;

	public static final short INVALID_NAME_ON_PARAM = 153;
	public static final short NO_NAME_ON_PARAM = 154;
	public static final short INVALID_SELECT_ON_PARAM = 155;
	public static final short INVALID_CONTENT_IN_PARAM = 156;
	public static final short INVALID_PARAM_POSITION = 157;

	public static final short INVALID_NAME_ON_WITHPARAM = 158;
	public static final short NO_NAME_ON_WITHPARAM = 159;
	public static final short INVALID_SELECT_ON_WITHPARAM = 160;
	public static final short INVALID_CONTENT_IN_WITHPARAM = 161;
	public static final short INVALID_WITHPARAM_POSITION = 162;
	public static final short DUPLICATED_PARAM_DEFINITION = 163;

	public static final short INVALID_ELEMENT_POSITION = 164;

	public static final short INVALID_WHEN_POSITION = 165;
	public static final short INVALID_OTHERWISE_POSITION = 166;

	public static final short INVALID_LITERALTEXT_POSITION = 167;
	public static final short DUPLICATED_ATTRIBUTE_IN_ATTRIBUTESET = 168;
	public static final short STREAM_ERROR = 169;

	public static final short UNDEFINED_EXTENSION_ELEMENT = 170;

	public static final short MORE_THAN_ONE_TEMPLATE_MATCH = 171;

	public static final short FAIL_LOAD_DOCUMENT = 172;

	public static final short INVALID_DISABLEOUTPUTESCAPING_IN_ATTRIBUTE = 173;
	public static final short INVALID_DISABLEOUTPUTESCAPING_IN_COMMENT = 174;
	public static final short INVALID_DISABLEOUTPUTESCAPING_IN_PROCESSINGINSTRUCTION = 175;

	public static final short ADD_NAMESPACE_TO_ELEMENT_THAT_HAS_CHILD = 176;

	public static final short FAIL_FORMAT_NUMBER = 177;

	/**
	 * SAX_EXCEPTION, 178, is the highest code defined here.
	 */
	public static final short SAX_EXCEPTION = 178;

	/**
	 * Holds the short given to the constructor. It is stored unchecked, so any value is accepted,
	 * including ones outside the listed constants.
	 */
	private short _code;
	/**
	 * The node the error refers to. It is stored as given and may be null, since no constructor
	 * checks it.
	 */
	private Node _node;
	/**
	 * Free text returned by getText, also stored without checks.
	 */
	private String _str;
	/**
	 * Every constructor assigns a newly constructed XPathException here, so this field is never
	 * null, though it may hold the one built from (short) 0 when no XPath error was supplied.
	 */
	private XPathException _ep;
	/**
	 * Most constructors put a newly constructed XSLTExceptionInfo here. Only the (info, node, str)
	 * constructor stores the caller's object as given, so this is null only if null is passed
	 * there.
	 */
	private XSLTExceptionInfo _info;

	/**
	 * For errors without an XPath cause: the XPath slot gets a new XPathException built from code
	 * 0 and the info slot an empty XSLTExceptionInfo. Callers can therefore use getXPathException
	 * and getInfo without null checks.
	 */
	public XSLTException(short code, Node node, String str) {
		super();
		_code = code;
		_node = node;
		_str = str;
		_ep = new XPathException((short) 0);
		_info = new XSLTExceptionInfo();
	}

	/**
	 * Stores a new XPathException constructed from ep rather than ep itself, so getXPathException
	 * never returns the caller's instance.
	 */
	public XSLTException(short code, Node node, String str, XPathException ep) {
		super();
		_code = code;
		_node = node;
		_str = str;
		_ep = new XPathException(ep);
		_info = new XSLTExceptionInfo();
	}

	/**
	 * Extension-element form: the code is fixed to INVALID_EXTENSION_ELEMENT whatever info holds.
	 * Unlike the four-argument variant, info is stored by reference, so getInfo returns the
	 * caller's own object.
	 */
	public XSLTException(XSLTExceptionInfo info, Node node, String str) {
		super();
		_code = INVALID_EXTENSION_ELEMENT;
		_node = node;
		_str = str;
		_info = info;
		_ep = new XPathException((short) 0);
	}

	/**
	 * Same fixed code, but both info and ep are passed through their classes' constructors, so
	 * getInfo and getXPathException return new objects rather than the caller's.
	 */
	public XSLTException(XSLTExceptionInfo info, Node node, String str, XPathException ep) {
		super();
		_code = INVALID_EXTENSION_ELEMENT;
		_node = node;
		_str = str;
		_info = new XSLTExceptionInfo(info);
		_ep = new XPathException(ep);
	}

	/**
	 * Takes the code and text as they are and shares the node reference, but builds new
	 * XPathException and XSLTExceptionInfo objects from the source's. The Throwable part comes
	 * from the implicit super() call, so the stack trace is captured here and no cause is carried
	 * over from copy.
	 */
	public XSLTException(XSLTException copy) {
		_code = copy._code;
		_node = copy._node;
		_str = copy._str;
		_ep = new XPathException(copy._ep);
		_info = new XSLTExceptionInfo(copy._info);
	}

	/**
	 * The code given to the constructor, or INVALID_EXTENSION_ELEMENT for the info-based
	 * constructors.
	 */
	public short getCode() {
		return _code;
	}

	public Node getNode() {
		return _node;
	}

	public String getText() {
		return _str;
	}

	public XPathException getXPathException() {
		return _ep;
	}

	public XSLTExceptionInfo getInfo() {
		return _info;
	}

	/**
	 * No message is passed to super, so the text comes only from the formatter, which is created
	 * anew on every call and given this exception. Throwable's getLocalizedMessage and toString go
	 * through this method too, so changing the formatter changes what they show.
	 */
	@Override
	public String getMessage() {
		return new XSLTExceptionFormatterImpl().format(this);
	}
}
