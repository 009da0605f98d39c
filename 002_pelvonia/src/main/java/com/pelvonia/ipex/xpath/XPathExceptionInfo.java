package com.pelvonia.ipex.xpath;

/**
 * Holds the namespace URI and local name of the function an XPath error is about, together with
 * an error code. The no-argument constructor gives null names and code 0. The copy constructor
 * copies all three fields.
 */
public class XPathExceptionInfo {
	private String	_strNamespaceURI;
	private String	_strLocalName;
	private int	_nCode;

	public XPathExceptionInfo() {
		_strNamespaceURI = null;
		_strLocalName = null;
		_nCode = 0;
	}

	public XPathExceptionInfo(String strNamespaceURI, String strLocalName, int nCode) {
		_strNamespaceURI = strNamespaceURI;
		_strLocalName = strLocalName;
		_nCode = nCode;
	}

	public XPathExceptionInfo(XPathExceptionInfo ei) {
		_strNamespaceURI = ei._strNamespaceURI;
		_strLocalName = ei._strLocalName;
		_nCode = ei._nCode;
	}

	public String getNamespaceURI() {
		return _strNamespaceURI;
	}

	public String getLocalName() {
		return _strLocalName;
	}

	public int getCode() {
		return _nCode;
	}
}
