package com.pelvonia.ipex.parser;

/**
 * Fields declared in an interface are implicitly public, static and final, so these codes are
 * constants visible everywhere. Codes run from 0 to 37 without gaps; a new code needs an unused
 * number.
 */
public interface ErrorHandler
{
	// No error
	static final short E_NONE = 0;
	// Invalid Character
	static final short E_UNEXPECTED_CHAR = 1;
	// Syntax Error
	static final short E_UNEXPECTED_TOKEN = 2;
	// In prolog and epilog
	static final short E_UNEXPECTED_COMMENT = 3;
	// only must located at begin of prolog. 
	static final short E_UNEXPECTED_XMLDECL = 4;
	static final short E_UNEXPECTED_PI = 5;
	// Can't be occurred in epilog.
	static final short E_UNEXPECTED_ELEMENT = 6;
	// In prolog and epilog
	static final short E_UNEXPECTED_CHARDATA = 7;
	static final short E_INVALID_PEREF = 8;
	// invalid name of doctype decl
	static final short E_INVALID_DOCTYPENAME = 9;
	// invalid name of element decl
	static final short E_INVALID_ELEMENTNAME = 10;
	// invalid content of parameter entity
	static final short E_INVALID_PECONTENT = 11;
	// invalid name in element content
	static final short E_INVALID_ELEMENTCONTENTNAME = 12;
	// invalid contentspec-specifying keyword
	static final short E_INVALID_CONTENTMODEL = 13;
	// invalid element name to specify AttlistDecl
	static final short E_INVALID_ATTLISTENUMNAME = 14;
	// invalid keyword to specify AttlistDecl content
	static final short E_INVALID_ATTLISTENUMCONTENT = 15;
	// invalid name of entity decl
	static final short E_INVALID_ENTITYNAME = 16;
	// invalid notation name of external unparsed EntityDecl
	static final short E_INVALID_NDATANAME = 17;
	// invalid name of notation decl
	static final short E_INVALID_NOTATIONNAME = 18;
	// can't be contained '--' in comment, section 2.5 of XML rec
	static final short E_INVALID_COMMENT = 19;
	// invalid target of pi, section 2.6 of XML rec
	static final short E_INVALID_PINAME = 20;
	static final short E_INVALID_PI = 21;
	// invalid value of version attribute
	static final short E_INVALID_VERSIONNUM = 22;
	// invalid value of standalone attribute
	static final short E_INVALID_STANDALONE = 23;	
	// invalid format of attribute
	static final short E_INVALID_ATTRIBUTENAME = 24;
	// for invalid reference to character
	static final short E_INVALID_CHARREF = 25;
	// invalid reference to entity
	static final short E_INVALID_ENTITYREF = 26;
	// invalid PublidID
	static final short E_INVALID_PUBID = 27;
	// invalid PEName for PEDecl
	static final short E_INVALID_PENAME = 28;
	// invalid AttributeType in AttributeList
	static final short E_INVALID_ATTRTYPE = 29;
	// invalid ElementType in AttributeList
	static final short E_INVALID_ELEMENTTYPE = 30;
	// invalid character data in document element of whole document
	static final short E_INVALID_CHARDATA = 31;
	// document elemnet do not exist
	static final short E_NO_DOCUMENTELEMENT = 32;
	static final short E_UNDEFINED_PEREF = 33;
	// Unknown Encoding
	static final short E_UNSUPPORTED_ENCODING = 34;
	static final short E_FAIL_LOADEXTERNALSUBSET = 35;
	static final short E_FAIL_LOADEXTERNALPE = 36;
	static final short E_RECURSIVE_PEREF = 37;

	/**
	 * Called with one of the E_ codes above, a name, and the line number.
	 */
	void error(short type, String strName, int nLine);
}
