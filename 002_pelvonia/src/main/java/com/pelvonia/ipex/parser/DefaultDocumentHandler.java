/*
 * Implements every DocumentHandler callback as a no-op: the two void parse hooks do nothing, and
 * each boolean event returns true without looking at its arguments. The class is package-private,
 * so only code inside the parser package can use it or subclass it to override just the events it
 * needs.
 */
package com.pelvonia.ipex.parser;

import com.pelvonia.ipex.stream.InputStream;

class DefaultDocumentHandler extends DocumentHandler
{
	public DefaultDocumentHandler()
	{
	}

	/**
	 * The input stream passed at parse start is not stored, so nothing here can read from it
	 * later.
	 */
	public void startParse(InputStream stream) {
	}

	public void endParse() {
	}

	/**
	 * The declared version, encoding and standalone flag are discarded, and the result is true
	 * whatever they hold.
	 */
	public boolean startDocument(String strVersion, String strEncoding, boolean bStandalone) {
		return true;
	}

	public boolean endDocument() {
		return true;
	}

	/**
	 * Neither the names nor the attribute list are inspected or kept.
	 */
	public boolean startElement(String strPrefix, String strLocalName, AttributeList attrlist, int nLine) {
		return true;
	}

	public boolean endElement(String strPrefix, String strLocalName, boolean bEmptyTag, int nLine) {
		return true;
	}

	/**
	 * The text buffer is neither read nor modified, and the same holds for the CDATA buffer below.
	 */
	public boolean text(StringBuffer strText, boolean bContainCharRef, int nLine) {
		return true;
	}

	public boolean characterReference(char c, int nLine) {
		return true;
	}

	public boolean entityReference(String strEntityName, int nLine) {
		return true;
	}

	public boolean comment(String strComment, int nLine) {
		return true;
	}

	public boolean processingInstruction(String strTarget, String strData, int nLine) {
		return true;
	}

	public boolean cdata(StringBuffer strData, int nLine) {
		return true;
	}

	/**
	 * This event and every DTD event after it, through entity, notation, conditional-section and
	 * parameter-entity events, returns true and keeps no state, so this handler builds no model of
	 * the DTD.
	 */
	public boolean startDoctypeDecl(String strName, short type, String strPublicId, String strSystemId, int nLine) {
		return true;
	}

	public boolean startParseExternalSubset() {
		return true;
	}

	public boolean endDoctypeDecl(int nLine) {
		return true;
	}

	public boolean elementDecl(String strElementName, ElementContent elementContent, boolean bInternalDecl, int nLine) {
		return true;
	}

	public boolean startAttlistDecl(String strElementName, boolean bInternalDecl, int nLine) {
		return true;
	}

	public boolean endAttlistDecl(int nLine) {
		return true;
	}

	public boolean attributeDecl(String strAttrName, AttrType attrType, AttrDefault attrDefault, boolean bInternalDecl, int nLine) {
		return true;
	}

	public boolean internalEntityDecl(String strName, String strData, boolean bInternalDecl, int nLine) {
		return true;
	}

	public boolean externalEntityDecl(String strName, short type, String strPublicId, String strSystemId, boolean bInternalDecl, int nLine) {
		return true;
	}

	public boolean unparsedEntityDecl(String strName, short type, String strPublicId, String strSystemId, String strNotation,
			boolean bInternalDecl, int nLine) {
		return true;
	}

	public boolean parameterEntityDecl(String strName, short type, String strPublicId, String strSystemId, String strData, boolean bInternalDecl,
			int nLine) {
		return true;
	}

	public boolean notationDecl(String strName, short type, String strPublicId, String strSystemId, boolean bInternalDecl, int nLine) {
		return true;
	}

	public boolean startConditionalSect(boolean bInclude) {
		return true;
	}

	public boolean endConditionalSect(boolean bInclude) {
		return true;
	}

	public boolean startParseParameterEntity(String strEntityName, boolean bParse, int nLine) {
		return true;
	}

	public boolean endParseParameterEntity(String strEntityName, int nLine) {
		return true;
	}

}
