/*
 * Models an XML processing-instruction node that holds a target string and a data string. The DOM
 * target and data accessors delegate to the generic node name and value methods. The constructor
 * checks both strings only when bValidate is set, while setNodeValue always checks new data.
 * Either check throws INVALID_CHARACTER_ERR on failure.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.xpath.URI;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionImpl extends NodeImpl implements ProcessingInstruction {
	private String _strTarget;
	private String _strData;

	// URI
	private URI _pURI;

	protected ProcessingInstructionImpl(Document document, String strTarget,
						String strData, boolean bValidate) throws DOMException {
		super(document);
		_strTarget = strTarget;
		_strData = strData;
		_pURI = null;
		// With bValidate false, the strings are stored exactly as passed; when the check fails,
		// the throw discards the object whose fields were already assigned.
		if(bValidate && (!isValidName(strTarget) || !isValidValue(strData))) {
			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}
	}

	public String getTarget() {
		return getNodeName();
	}
	public String getData() {
		return getNodeValue();
	}
	public void setData(String data) throws DOMException {
		setNodeValue(data);
	}

	// Node
	public String getNodeName() {
		return _strTarget;
	}
	public String getNodeValue() throws DOMException {
		return _strData;
	}
	public void setNodeValue(String strValue) throws DOMException {
		if(!isValidValue(strValue)) {
			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}
		_strData = strValue;
	}
	public short getNodeType() {
		return NodeImpl.PROCESSING_INSTRUCTION_NODE;
	}
	/**
	 * bDeep has no effect because a processing instruction has no children; a null document means
	 * the copy is created by this node's own owner document.
	 */
	public Node cloneNode(boolean bDeep, Document document) {
		if(document == null)
			document = getOwnerDocument();
		return document.createProcessingInstruction(getTarget(), getData());
	}

	/**
	 * Stays null until setBaseURI supplies a URI object.
	 */
	public String getBaseURI() {
		if(_pURI == null)
			return null;
		return _pURI.getURI();
	}
	public String getXPathName() {
		return getNodeName();
	}
	public String getXPathLocalName() {
		return getLocalName();
	}

	public void setBaseURI(URI pURI) {
		_pURI = pURI;
	}

	public static boolean isValidName(String strName) {
		if(!NameCharacter.validNCName(strName) ) {
			return false;
		}

		// Check the name is not one of [xX][mM][lL]
		if(com.pelvonia.ipex.util.Character.toLower(strName).equals("xml")) {
			return false;
		}
		return true;
	}
	public static boolean isValidValue(String strValue) {
		// valid characters?
		for(int i = 0; i < strValue.length(); i++) {
			if(!com.pelvonia.ipex.util.Character.isChar(strValue.charAt(i))) {
				return false;
			}
		}
		// Can't contain "?>"
		return strValue.indexOf("?>") != -1? false : true;
	}

	public static short type() {
		return Node.PROCESSING_INSTRUCTION_NODE;
	}
}
