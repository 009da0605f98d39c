/*
 * Defines the numeric feedback codes and the callback contract that receives XML parser
 * diagnostics. The codes fall into three bands by severity: fatal errors run from 101 through 150,
 * errors from 201 through 221, and warnings from 301 through 303. Each band builds on its own
 * hundred base and ends with a catch-all code one past its last entry. A concrete subclass
 * implements the three abstract callbacks, and DOMParserErrorHandler2 turns parser error numbers
 * into fatal codes and passes them to fatalError. The URI is a plain per-instance slot that a
 * caller sets and reads back.
 */
package com.pelvonia.ipex.dom;

import org.w3c.dom.Node;

/**
 * Subclasses decide what happens at each severity; the class itself keeps only the URI.
 */
public abstract class DOMErrorHandler
{
	/** The feed-back definitions. */

	/** The XML Parser Fatal Errors. (for DOMErrorHandler) */
	public static final short FE_ = 100;
	/**
	 * Each code is its band base plus an offset. DOMParserErrorHandler2 adds 100 to a parser error
	 * number, so parser code 1 arrives as 101 here and parser code 38 as FE_INVALID_ELEMENT_NEST.
	 * Inserting or reordering entries would therefore shift every later mapping.
	 */
	public static final short FE_UNEXPECTED_CHAR 		= (short)(FE_ + 1);
	public static final short FE_UNEXPECTED_TOKEN 		= (short)(FE_ + 2);
	public static final short FE_UNEXPECTED_COMMENT 		= (short)(FE_ + 3);
	public static final short FE_UNEXPECTED_XMLDECL 		= (short)(FE_ + 4);
	public static final short FE_UNEXPECTED_PI 			= (short)(FE_ + 5);
	public static final short FE_UNEXPECTED_ELEMENT 		= (short)(FE_ + 6);
	public static final short FE_UNEXPECTED_CHARDATA 	= (short)(FE_ + 7);

	/**
	 * Name and syntax failures start here at 108, after the seven unexpected-construct codes 101
	 * through 107.
	 */
	public static final short FE_INVALID_PEREF		 	= (short)(FE_ + 8);
	public static final short FE_INVALID_DOCTYPENAME 	= (short)(FE_ + 9);
	public static final short FE_INVALID_ELEMENTNAME 	= (short)(FE_ + 10);
	public static final short FE_INVALID_PECONTENT 		= (short)(FE_ + 11);
	public static final short FE_INVALID_ELEMENTCONTENTNAME= (short)(FE_ + 12);
	public static final short FE_INVALID_CONTENTMODEL	= (short)(FE_ + 13);
	public static final short FE_INVALID_ATTLISTENUMNAME	= (short)(FE_ + 14);
	public static final short FE_INVALID_ATTLISTENUMCONTENT=(short)(FE_ + 15);
	public static final short FE_INVALID_ENTITYNAME		= (short)(FE_ + 16);
	public static final short FE_INVALID_NDATANAME 		= (short)(FE_ + 17);
	public static final short FE_INVALID_NOTATIONNAME 	= (short)(FE_ + 18);
	public static final short FE_INVALID_COMMENT		 	= (short)(FE_ + 19);
	public static final short FE_INVALID_PINAME		 	= (short)(FE_ + 20);
	public static final short FE_INVALID_PI		 			= (short)(FE_ + 21);
	public static final short FE_INVALID_VERSIONNUM		= (short)(FE_ + 22);
	public static final short FE_INVALID_STANDALONE		= (short)(FE_ + 23);
	public static final short FE_INVALID_ATTRIBUTENAME	= (short)(FE_ + 24);
	public static final short FE_INVALID_CHARREF			= (short)(FE_ + 25);
	public static final short FE_INVALID_ENTITYREF		= (short)(FE_ + 26);
	public static final short FE_INVALID_PUBID			= (short)(FE_ + 27);
	public static final short FE_INVALID_PENAME			= (short)(FE_ + 28);
	public static final short FE_INVALID_ATTRTYPE			= (short)(FE_ + 29);
	public static final short FE_INVALID_ELEMENTTYPE		= (short)(FE_ + 30);
	public static final short FE_INVALID_CHARDATA			= (short)(FE_ + 31);
	public static final short FE_NO_DOCUMENTELEMENT	 	= (short)(FE_ + 32);
	public static final short FE_UNDEFINED_PEREF			= (short)(FE_ + 33);
	public static final short FE_UNSUPPORTED_ENCODING		= (short)(FE_ + 34);
	public static final short FE_FAIL_LOADEXTERNALSUBSET	= (short)(FE_ + 35);
	public static final short FE_FAIL_LOADEXTERNALPE		= (short)(FE_ + 36);
	public static final short FE_RECURSIVE_PEREF			= (short)(FE_ + 37);
	public static final short FE_INVALID_ELEMENT_NEST		= (short)(FE_ + 38); // end-tag < scope-tag
	public static final short FE_DUPLICATED_ATTRIBUTE		= (short)(FE_ + 39);
	public static final short FE_DUPLICATED_NAMESPACE		= (short)(FE_ + 40);
	public static final short FE_INVALID_ATTRIBUTE_VALUE	= (short)(FE_ + 41);
	public static final short FE_INVALID_NAMESPACEPREFIX  = (short)(FE_ + 42);
	public static final short FE_INVALID_NAMESPACEURI		= (short)(FE_ + 43);
	public static final short FE_UNDEFINED_NAMESPACE_REFERENCE = (short)(FE_ + 44);
	public static final short FE_UNDEFINED_ENTITY_REFERENCE = (short)(FE_ + 45);
	public static final short FE_INVALID_ENTITY_REFERENCE = (short)(FE_ + 46);
	public static final short FE_FAIL_OPEN_ENTITY			= (short)(FE_ + 47);
	public static final short FE_RECURSIVE_ENTITY_REFERENCE = (short)(FE_ + 48);
	public static final short FE_FAIL_LOAD_ENTITY			= (short)(FE_ + 49);
	/**
	 * This is the last fatal code, 150; FE__ below sits at 151.
	 */
	public static final short FE_INVALID_ATTRIBUTE_DEFAULTVALUE = (short)(FE_ + 50);

	/** OTHERS  */
	public static final short FE__ = (short)(FE_ + 51);

	/** The XML Parser Errors. (for DOMErrorHandler) */
	public static final short E_ = 200;
	/**
	 * Error codes run from 201 through 221, with E__ at 222.
	 */
	public static final short E_DUPLICATED_ELEMENTDEFINITION	= (short)(E_ + 1);
	public static final short E_DUPLICATED_ELEMENTTOKEN		= (short)(E_ + 2);
	public static final short E_UNDEFINED_NOTATION_REFERENCE	= (short)(E_ + 3);
	public static final short E_INVALID_ATTRIBUTE_VALUE		= (short)(E_ + 4);
	public static final short E_INVALID_ATTRIBUTE_ENUMVALUE	= (short)(E_ + 5);
	public static final short E_INVALID_ATTRIBUTE_DEFAULTTYPE  = (short)(E_ + 6);
	public static final short E_INVALID_ATTRIBUTE_DEFAULTVALUE = (short)(E_ + 7);
	public static final short E_INVALID_DOCUMENTELEMENT_NAME	= (short)(E_ + 8);
	public static final short E_UNDEFINED_ELEMENT		 		= (short)(E_ + 9);
	public static final short E_DUPLICATED_ID 				= (short)(E_ + 10);
	public static final short E_MORETHANONE_ID 				= (short)(E_ + 11);
	public static final short E_UNDEFINED_IDREF 				= (short)(E_ + 12);
	public static final short E_UNDEFINED_REQUIRED_ATTRIBUTE  = (short)(E_ + 13);
	public static final short E_INVALID_ELEMENT_CONTENT	= (short)(E_ + 14);
	public static final short E_NO_DOCTYPE					= (short)(E_ + 15);
	public static final short E_NO_DOCUMENTELEMENT			= (short)(E_ + 16);
	public static final short E_UNDETERMINISTIC_CONTENT 	= (short)(E_ + 17);
	public static final short E_UNDEFINED_ATTRIBUTE 		= (short)(E_ + 18);
	public static final short E_UNSPECIFIED_ATTRIBUTE 		= (short)(E_ + 19);
	public static final short E_INVALID_ENTITY_REFERENCE 	= (short)(E_ + 20);
	public static final short E_MORETHANONE_NOTATION 		= (short)(E_ + 21);


	/** OTHERS  */
	public static final short E__ = (short)(E_ + 22);

	/** The XML Parser Warnings. (for DOMErrorHandler) */
	public static final short W_ = 300;
	/**
	 * Warning codes run from 301 through 303, with W__ at 304.
	 */
	public static final short W_NOXMLDECL	 				= (short)(W_ + 1);
	public static final short W_NOTEXTDECL 				= (short)(W_ + 2);
	public static final short W_DUPLICATED_NOTATION		= (short)(W_ + 3);

	/** OTHERS  */
	public static final short W__ = (short)(W_ + 4);

// Instance Members

	private String _strURI = null;

	/** The interface. */

	public abstract void fatalError(int code, Node node, int errcode, String info);
	/**
	 * Takes the same four arguments as fatalError. In the shown call from DOMParserErrorHandler2,
	 * the node is null and the third argument carries the line number rather than a second code.
	 */
	public abstract void error(int code, Node node, int errcode, String info);
	/**
	 * Uses the same argument layout as the other two callbacks.
	 */
	public abstract void warning(int code, Node node, int errcode, String info);

	/**
	 * Stores the URI as given, null included; it starts as null until first set.
	 */
	public void setURI(String strURI)
	{
		_strURI = strURI;
	}
	/**
	 * Returns whatever setURI last stored, or null if it was never called.
	 */
	public String getURI()
	{
		return _strURI;
	}

};
