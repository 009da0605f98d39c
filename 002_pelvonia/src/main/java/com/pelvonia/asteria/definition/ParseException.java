/*
 * SAX exception for a missing required attribute; the definition files' load methods rethrow it
 * wrapped in DefinitionException.
 */
package com.pelvonia.asteria.definition;

import org.xml.sax.SAXException;

class ParseException extends SAXException {

	private static final long serialVersionUID = -3007786312646132827L;
	
	public static final int ATTRIBUTE_NOT_FOUND = 1;

	public ParseException( int code, String attributeName ) {
		super( "Attribute not found: " + attributeName );
	}
}
