/*
 * Adds a parsed DOM document to the default content. The document is transient and is lost on
 * serialization.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import org.w3c.dom.Document;

public class StreamContentDefaultXML extends StreamContentDefault {

	private static final long serialVersionUID = 3192105090241940941L;

	private transient Document _doc = null;

	public StreamContentDefaultXML() {
	}

	public Document getDoc() {
		return _doc;
	}

	public void setDoc(Document doc) {
		_doc = doc;
	}
}
