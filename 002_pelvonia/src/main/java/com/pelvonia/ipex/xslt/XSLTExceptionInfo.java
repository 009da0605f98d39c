/*
 * Holds a namespace URI, a local name and an error code, all set only by the constructors and read
 * through getters. The default constructor gives two nulls and code 0, which is the code the
 * formatter reports as an empty message.
 */
package com.pelvonia.ipex.xslt;

public class XSLTExceptionInfo {	
	private String	_strNamespaceURI;
	private String	_strLocalName;
	private int	_nCode;
	
	public XSLTExceptionInfo() {
		_strNamespaceURI = null;
		_strLocalName = null;
		_nCode = 0;
	}
	
	public XSLTExceptionInfo(String strNamespaceURI, String strLocalName, int nCode) {
		_strNamespaceURI = strNamespaceURI;
		_strLocalName = strLocalName;
		_nCode = nCode;
	}
	
	/**
	 * Copies all three fields from ei, so ei must not be null.
	 */
	public XSLTExceptionInfo(XSLTExceptionInfo ei) {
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
