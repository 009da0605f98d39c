package com.pelvonia.asteria.flowservice.rest.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a response DOM document under a root element of the given name.
 * element adds an empty container element; append adds a text element and returns this builder
 * so that calls can be chained.
 */
public class XMLBuilder {

	private final Document _doc;

	public XMLBuilder(String rootName) {
		try {
			_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		_doc.appendChild(_doc.createElement(rootName));
	}

	public Document getDocument() {
		return _doc;
	}

	public Element getDocumentElement() {
		return _doc.getDocumentElement();
	}

	/**
	 * Adds an empty child element and returns it.
	 */
	public Element element(String name, Element parent) {
		Element el = _doc.createElement(name);
		parent.appendChild(el);
		return el;
	}

	/**
	 * Adds a child element holding the value as text. A null value gives an empty text, so the
	 * element is still a text element and not a container.
	 */
	public XMLBuilder append(Element parent, String name, String value) {
		Element el = element(name, parent);
		el.appendChild(_doc.createTextNode(value == null ? "" : value));
		return this;
	}
}
