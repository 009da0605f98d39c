/*
 * Receives the result tree as a stream of events: start and end of output, elements, attributes,
 * namespace declarations, text, comments and processing instructions. attribute and namespaceDecl
 * return a boolean; SAXResultHandler returns false there when no start tag is open.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;

public interface ResultHandler {
	public abstract void start(Output output, int nType) throws XSLTException;

	public abstract void end() throws XSLTException;

	public abstract void startElement(Name name, ArrayList<Name> listNamespace) throws XSLTException;

	public abstract void endElement(Name name) throws XSLTException;

	public abstract boolean attribute(Name name, String strValue) throws XSLTException;

	public abstract boolean namespaceDecl(String strPrefix, String strURI) throws XSLTException;

	public abstract void text(String strText, boolean bDisableOutputEscaping) throws XSLTException;

	public abstract void comment(String strComment) throws XSLTException;

	public abstract void processingInstruction(String strTarget, String strData) throws XSLTException;
}
