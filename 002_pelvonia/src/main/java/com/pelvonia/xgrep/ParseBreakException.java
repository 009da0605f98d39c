/*
 * Thrown by XGrep's handler to stop a parse early while keeping the results found so far.
 */
package com.pelvonia.xgrep;

import org.xml.sax.SAXException;

class ParseBreakException extends SAXException {
	public ParseBreakException() {
		super("Break");
	}

	private static final long serialVersionUID = 8513322897277103715L;
}
