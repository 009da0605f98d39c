/*
 * Collects the image children of a page images element as Image objects, in document order,
 * skipping other nodes. A ParsingException from any Image ends construction.
 */
package com.pelvonia.asteria.pdf.document;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The images element of a page: its image children in document order.
 */
public class Images {

	private List images;

	Images(Element elem) throws ParsingException {
		images = new Vector();
		NodeList nl = elem.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) n;
				if (child.getLocalName().equals(Image.TAG)) {
					images.add(new Image(child));
				}
			}
		}
	}

	/**
	 * Returns the list the constructor built, not a copy.
	 */
	public List getImages() {
		return images;
	}
}
