package com.pelvonia.asteria.iframework.configuration;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * IFX Parsing class. Reads the log configuration file name, the text of the logconf element
 * directly under the root (as framework.Main reads it).
 */
public class IfxHandler extends DefaultHandler {

	private static final String ELEMENT_LOGCONF = "logconf";

	private int _depth = 0;

	private StringBuilder _text = null;

	private String _logConfFileName = null;

	/**
	 * Constructor
	 */
	public IfxHandler()
	{
	}

	private static String name(String localName, String qName) {
		if (localName != null && localName.length() > 0) {
			return localName;
		}
		int colon = qName.indexOf(':');
		return (colon < 0) ? qName : qName.substring(colon + 1);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		_depth++;
		// Only the first logconf child of the root counts.
		if (_depth == 2 && _logConfFileName == null && _text == null
				&& ELEMENT_LOGCONF.equals(name(localName, qName))) {
			_text = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (_text != null && _depth == 2) {
			_text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (_depth == 2 && _text != null) {
			String text = _text.toString().trim();
			_logConfFileName = (text.length() > 0) ? text : null;
			_text = null;
		}
		_depth--;
	}

	/**
	 * @return the log configuration file name, or null when the ifx names none.
	 */
	public String getLogConfFileName()
	{
		return _logConfFileName;
	}
}
