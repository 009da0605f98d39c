/*
 * Keeps one static instance of this DOM implementation and creates new documents through it.
 */
package com.pelvonia.ipex.dom;

import org.w3c.dom.Document;

public class IPEXDocument extends DOMImplementationImpl {
	public static Document createDocumentObject() {
		return _document.createDocument();
	}

	private static IPEXDocument _document = new IPEXDocument();
}
