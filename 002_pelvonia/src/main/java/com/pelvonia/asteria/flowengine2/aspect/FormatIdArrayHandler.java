/*
 * Collects, in document order, the id attribute of every fe:Format start tag a SAX parse reports,
 * skipping tags without one.
 */
package com.pelvonia.asteria.flowengine2.aspect;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class FormatIdArrayHandler extends DefaultHandler {
	
	private List<String> idArray = new ArrayList<String>();
	
	public FormatIdArrayHandler() {
		super();
	}
	
	public List<String> idList() {
		return idArray;
	}

	public String[] idArrays() {
		return idArray.toArray(new String[idArray.size()]);
	}
	
	/**
	 * The match is on the qualified name, so the prefix must be exactly fe; repeated ids are all
	 * kept.
	 */
	public void startElement(String u, String ln, String qn, Attributes attrs) {
		if (qn.equals("fe:Format")) {
			String i = attrs.getValue("id");
			if (i != null) {
				idArray.add(i);
			}
		}
	}
}
