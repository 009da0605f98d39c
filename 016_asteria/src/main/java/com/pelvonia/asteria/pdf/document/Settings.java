package com.pelvonia.asteria.pdf.document;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The pdfsetting element. If there are several security children, the last one wins; without
 * one the security info is null.
 */
public class Settings {

	private SecurityInfo securityInfo;

	static final String TAG = "pdfsetting";

	Settings(Element elem) throws ParsingException {
		NodeList nl = elem.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) n;
				if (child.getLocalName().equals(SecurityInfo.TAG)) {
					securityInfo = new SecurityInfo(child);
				}
			}
		}
	}

	public SecurityInfo getSecurityInfo() {
		return securityInfo;
	}
}
