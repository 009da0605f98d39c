/*
 * Records during a SAX parse whether any fe:Format start tag has an id attribute equal to the id
 * given at construction.
 */
package com.pelvonia.asteria.flowengine2.aspect;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class FormatIdHandler extends DefaultHandler {
	
	private String id;
	private boolean exists = false;
	
	public FormatIdHandler(final String id) {
		super();
		this.id = id;
	}
	
	public void startElement(String u, String ln, String qn, Attributes attrs) {
		if (qn.equals("fe:Format")) {
			// The given id must not be null, because equals is called on it.
			if (id.equals(attrs.getValue("id"))) {
				exists = true;
			}
		}
	}

	public boolean exists() {
		return exists;
	}
	
}
