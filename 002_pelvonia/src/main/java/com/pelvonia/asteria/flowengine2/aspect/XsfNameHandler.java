/*
 * Keeps the text of the first element with a name attribute of "Name" that starts after an fe:Xsf
 * start tag; getName returns null if there is none.
 */
package com.pelvonia.asteria.flowengine2.aspect;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class XsfNameHandler extends DefaultHandler {
	
	// 1: inside fe:Xsf, 2: next text is the value of the "Name" property
	private int state = -1;
	private String name = null;
	
	public XsfNameHandler() {
		super();
	}
	
	public String getName() {
		return name;
	}
	
	public void characters(char[] ch, int offset, int len) {
		if (state == 2) {
			name = new String(ch, offset, len);
			// Resetting here means only the first text event after the match is stored.
			state = -1;
		}
	}
	
	public void startElement(String u, String ln, String qn, Attributes attrs) {
		if (state == 1 && "Name".equals(attrs.getValue("name"))) {
			state = 2;
		}
		// A later fe:Xsf start tag restarts the search, and a further match overwrites name.
		if (qn.equals("fe:Xsf")) {
			state = 1;
		}
	}
}
