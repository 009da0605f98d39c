/*
 * Collects the header and footer children of a page information element as HeaderOrFooter objects,
 * in document order. Other children and non-element nodes are skipped, and the list is built once
 * in the constructor and returned as is.
 */
package com.pelvonia.asteria.pdf.document;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The information element of a page: its header and footer texts in document order.
 */
public class HeadersAndFooters {

	private List headersAndFooters;

	HeadersAndFooters(Element elem) {
		headersAndFooters = new Vector();
		NodeList nl = elem.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) n;
				if (child.getLocalName().equals(HeaderOrFooter.TAG)) {
					headersAndFooters.add(new HeaderOrFooter(child));
				}
			}
		}
	}

	public List getHeadersAndFooters() {
		return headersAndFooters;
	}
}
