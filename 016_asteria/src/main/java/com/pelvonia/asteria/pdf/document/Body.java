/*
 * Collects a page body's text and line child elements into two lists, each in document order. The
 * constructor builds both lists in one pass over the element's direct children and skips any other
 * tag.
 */
package com.pelvonia.asteria.pdf.document;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Body {
	
	private List texts;
	
	private List lines;
	
	static final String TAG = "body";

	Body(Page page, Element elem) throws ParsingException {
		texts = new Vector();
		lines = new Vector();
		NodeList nl = elem.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) n;
				// Tags are compared by getLocalName, which needs a namespace-aware DOM; nodes
				// created without namespace support return null here.
				if (child.getLocalName().equals("text")) {
					texts.add(new Text(page, child));
				} else if (child.getLocalName().equals(Line.TAG)) {
					lines.add(new Line(child));
				}
			}
		}
		
	}
	
	void addText(Text text) {
		texts.add(text);
	}

	public List getTexts() {
		return texts;
	}

	void addLine(Line line) {
		lines.add(line);
	}

	public List getLines() {
		return lines;
	}
}
