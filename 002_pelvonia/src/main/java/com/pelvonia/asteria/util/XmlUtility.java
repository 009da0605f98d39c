/*
 * Static helpers for DOM trees: finding a direct child element, creating elements, reading and
 * writing a single text node, reading attributes with defaults and a yes/no convention, and
 * parsing from streams, files or strings with the ipex XMLReader or serializing with XMLWriter.
 * Most public methods forward to private instance methods on the one shared instance in _instance,
 * which keeps no state of its own. toBytes chains readXmlByString and writeXmlByByte, so an XML
 * string is parsed and emitted again in the requested encoding.
 */
package com.pelvonia.asteria.util;

import com.pelvonia.asteria.util.xml.DOMHelper;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.dom.XMLWriter;
import com.pelvonia.ipex.stream.InputStreamByFile;
import com.pelvonia.ipex.stream.InputStreamByStream;
import com.pelvonia.ipex.stream.InputStreamByString;
import com.pelvonia.ipex.stream.OutputStreamByByte;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtility {
	/**
	 * Created when the class loads; the static methods call through it because the working methods
	 * are instance methods.
	 */
	private static XmlUtility _instance = new XmlUtility();

	static public Element getChildElement(Element parent, String localName) {
		return _instance._getChildElement(parent, localName);
	}

	static public Element appendChildElement(Element parent, String localName) {
		// The element is created by the parent's owning document, so it can be appended without
		// importing; the cast holds because appendChild returns the node it was given.
		return (Element) parent.appendChild(parent.getOwnerDocument()
				.createElement(localName));
	}

	static public Element appendChildElement(Document doc, String localName) {
		// A Document takes only one element child, so a second call on the same document makes the
		// DOM throw a DOMException.
		return (Element) doc.appendChild(doc.createElement(localName));
	}

	static public Element appendChildElementNS(Element parent,
			String namespaceURI, String qualifiedName) {
		return (Element) parent.appendChild(parent.getOwnerDocument()
				.createElementNS(namespaceURI, qualifiedName));
	}

	static public Element appendChildElementNS(Document doc,
			String namespaceURI, String qualifiedName) {
		return (Element) doc.appendChild(doc.createElementNS(namespaceURI,
				qualifiedName));
	}

	static public String getText(Element parent) {
		return _instance._getText(parent);
	}

	static public void setText(Element parent, String value) {
		_instance._setText(parent, value);
	}

	static public String getAttribute(Element elem, String localName,
			String strDefault) {
		return _instance._getAttribute(elem, localName, strDefault);
	}

	static public int getAttribute(Element elem, String localName, int nDefault) {
		// The int default is turned into a string, used as the string default and parsed back; an
		// attribute that is present but not a decimal integer makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(_instance._getAttribute(elem, localName,
				Integer.toString(nDefault)));
	}

	static public boolean getYesNoAttribute(Element elem, String localName,
			boolean bDefault) {
		return _instance._getYesNoAttribute(elem, localName, bDefault);
	}

	static public void setYesNoAttribute(Element elem, String localName,
			boolean b) {
		// Writes the exact spelling that _getYesNoAttribute tests for.
		elem.setAttribute(localName, (b) ? "yes" : "no");
	}

	static public Document readXml(InputStream is) throws IOException {
		return _instance._readXml(is);
	}

	static public Document readXmlByFile(String filename) throws IOException {
		return _instance._readXmlByFile(filename);
	}

	static public Document readXmlByString(String xml) throws IOException {
		return _instance._readXmlByString(xml);
	}

	static public byte[] writeXmlByByte(Document doc, String encoding)
			throws IOException {
		// Serializes into an in-memory buffer; the bytes are taken before the stream is closed,
		// and null is returned when XMLWriter.write reports failure.
		OutputStreamByByte out = new OutputStreamByByte(encoding);
		XMLWriter writer = new XMLWriter(out, encoding, true);
		if (writer.write(doc)) {
			byte[] ret = out.getBuffer();
			out.close();
			return ret;
		}
		return null;
	}

	static public byte[] toBytes(String xml, String encoding)
			throws IOException {
		Document doc = readXmlByString(xml);
		return writeXmlByByte(doc, encoding);
	}


	/**
	 * Only direct children are searched; null when there is none.
	 */
	private Element _getChildElement(Element parent, String localName) {
		return DOMHelper.getInstance().getChildElement(parent, localName);
	}

	/**
	 * Returns only the first direct text child; later text nodes, CDATA sections and text inside
	 * child elements are ignored, so for <a>x<b/>y</a> the result is x. A null parent or one with
	 * no text child gives an empty string.
	 */
	private String _getText(Element parent) {

		String text = "";
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
					text = child.getNodeValue();
					break;
				}
			}
		}
		return text;
	}

	/**
	 * Overwrites the first direct text child if there is one, otherwise appends a new text node
	 * from the owner document; other text children stay unchanged and a null parent is ignored.
	 */
	private void _setText(Element parent, String value) {
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
					child.setNodeValue(value);
					return;
				}
			}

			parent.appendChild(parent.getOwnerDocument().createTextNode(value));
		}
	}

	private String _getAttribute(Element elem, String localName,
			String strDefault) {
		// Element.getAttribute returns an empty string for an absent attribute, so absent and
		// empty values both reach Utility.isEmptyOrNull, and strDefault is returned when it
		// reports them empty.
		String value = elem.getAttribute(localName);
		return (Utility.isEmptyOrNull(value)) ? strDefault : value;
	}

	private boolean _getYesNoAttribute(Element elem, String localName,
			boolean bDefault) {
		String value = elem.getAttribute(localName);
		// Only the exact, case-sensitive value yes gives true; any other non-empty value such as
		// Yes or true gives false.
		return (Utility.isEmptyOrNull(value)) ? bDefault : (value
				.compareTo("yes") == 0);
	}

	/**
	 * Wraps the caller's stream in the ipex adapter, parses it, and closes the adapter once the
	 * document has been read.
	 */
	private Document _readXml(InputStream is) throws IOException {
		InputStreamByStream ipexIS = new InputStreamByStream(is);
		XMLReader reader = new XMLReader(ipexIS);
		org.w3c.dom.Document doc = reader.read();

		ipexIS.close();

		return doc;
	}

	private Document _readXmlByFile(String filename) throws IOException {
		InputStreamByFile in = new InputStreamByFile(filename);
		XMLReader reader = new XMLReader(in);
		org.w3c.dom.Document doc = reader.read();

		in.close();

		return doc;
	}

	private Document _readXmlByString(String xml) throws IOException {
		// Unlike the stream and file readers, this one closes nothing after reading.
		InputStreamByString in = new InputStreamByString(xml);
		XMLReader reader = new XMLReader(in);
		return reader.read();
	}
}
