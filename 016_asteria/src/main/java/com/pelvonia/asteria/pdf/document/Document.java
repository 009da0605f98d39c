/*
 * Turns the root viewtemplate element into an ordered list of pages plus optional settings. The
 * constructor rejects any other root tag, then scans the direct children. Each component element
 * becomes a Page in order. A pdfsetting element becomes the Settings, so the last one wins if
 * several appear, and getSettings returns null if none does.
 */
package com.pelvonia.asteria.pdf.document;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Document {

	private Settings settings;
	private List pages; 
	
	static final String TAG = "viewtemplate";

	public Document(Element elem) throws ParsingException {
		pages = new Vector();
		if (!elem.getLocalName().equals(TAG))
			throw new ParsingException("Top-level tag of "+elem.getLocalName()+" unrecognized");
		NodeList nl = elem.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) n;
				if (child.getLocalName().equals(Page.TAG)) {
					Page page = new Page(child);
					pages.add(page);
				} else if (child.getLocalName().equals("pdfsetting")) {
					settings = new Settings(child);
				}
			}
		}
	}

	public List getPages() {
		return pages;
	}

	public Settings getSettings() {
		return settings;
	}

}
