package com.pelvonia.ipex.stream;

import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Common base for the output variants; the protected constructors allow only subclasses to create
 * instances.
 * <p>
 * The output methods write the marks and strings of XML, HTML and DTD markup. Each returns false
 * at the first char that cannot be written; getException then reports an I/O cause.
 * <p>
 * The predefined entity flags of outputStringWithEntity are: 0x01 '&lt;', 0x02 '&gt;', 0x04 '&amp;',
 * 0x08 '"', 0x10 '\'' and 0x20 HTML names for Latin-1 chars the encoding cannot hold.
 */
public class OutputStream extends OutputStreamBase {
	/**
	 * HTML 4 entity names of the chars 160 to 255, in code order.
	 */
	private static final String[] HTML_LATIN1 = {
		"nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect",
		"uml", "copy", "ordf", "laquo", "not", "shy", "reg", "macr",
		"deg", "plusmn", "sup2", "sup3", "acute", "micro", "para", "middot",
		"cedil", "sup1", "ordm", "raquo", "frac14", "frac12", "frac34", "iquest",
		"Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil",
		"Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml",
		"ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times",
		"Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig",
		"agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil",
		"egrave", "eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml",
		"eth", "ntilde", "ograve", "oacute", "ocirc", "otilde", "ouml", "divide",
		"oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml"
	};

	protected OutputStream(java.io.OutputStream stream, String encoding) throws UnsupportedEncodingException {
		super(stream, encoding);
	}
	protected OutputStream(java.io.OutputStream stream) {
		super(stream);
	}
	protected OutputStream(Writer writer) {
		super(writer);
	}
	protected OutputStream(String encoding) throws UnsupportedEncodingException {
		super(encoding);
	}

	/**
	 * Writes the string as is; a null string writes nothing. A char the encoding cannot hold fails.
	 */
	public boolean outputString(String str) {
		return str == null || write(str);
	}

	/**
	 * Writes a line break; subclasses with isCrLf get "\r\n".
	 */
	public boolean crlf() {
		return putChar('\n');
	}
	public boolean space() {
		return putChar(' ');
	}
	public boolean quote() {
		return putChar('"');
	}
	public boolean apos() {
		return putChar('\'');
	}
	public boolean outputEqual() {
		return putChar('=');
	}
	public boolean outputOpenParenthesis() {
		return putChar('(');
	}
	public boolean outputCloseParenthesis() {
		return putChar(')');
	}
	public boolean outputORoperator() {
		return putChar('|');
	}
	public boolean outputSEQoperator() {
		return putChar(',');
	}
	public boolean outputOPToperator() {
		return putChar('?');
	}
	public boolean outputPLUSoperator() {
		return putChar('+');
	}
	public boolean outputREPoperator() {
		return putChar('*');
	}

	// element, comment, PI and CDATA marks

	public boolean outputStartTagMarkBegin() {
		return putChar('<');
	}
	/**
	 * Closes a start tag; an empty element is closed as "&lt;name /&gt;".
	 */
	public boolean outputStartTagMarkEnd(boolean bEmpty) {
		return bEmpty ? write(" />") : putChar('>');
	}
	public boolean outputEndTagMarkBegin() {
		return write("</");
	}
	/**
	 * The plain '&gt;', also used to close a DOCTYPE without internal subset.
	 */
	public boolean outputEndTagMarkEnd() {
		return putChar('>');
	}
	public boolean outputPITagMarkBegin() {
		return write("<?");
	}
	/**
	 * HTML closes a processing instruction with '&gt;' alone.
	 */
	public boolean outputPITagMarkEnd(boolean bHTML) {
		return bHTML ? putChar('>') : write("?>");
	}
	public boolean outputCommentTagMarkBegin() {
		return write("<!--");
	}
	public boolean outputCommentTagMarkEnd() {
		return write("-->");
	}
	public boolean outputCDATATagMarkBegin() {
		return write("<![CDATA[");
	}
	public boolean outputCDATATagMarkEnd() {
		return write("]]>");
	}
	/**
	 * "xmlns" for the default namespace (null or empty prefix), else "xmlns:prefix".
	 */
	public boolean outputNamespacePrefix(String strPrefix) {
		if (strPrefix == null || strPrefix.length() == 0)
			return write("xmlns");
		return write("xmlns:") && write(strPrefix);
	}
	public boolean outputEntityReferenceString(String strName) {
		return putChar('&') && write(strName) && putChar(';');
	}
	/**
	 * Writes "&amp;#233;" with bDec, else "&amp;#xe9;".
	 */
	public boolean outputCharacterReferenceString(char c, boolean bDec) {
		return outputCharacterReference(c, bDec);
	}

	// XML declaration

	public boolean outputXMLDeclOpenToken() {
		return write("<?xml");
	}
	public boolean outputXMLDeclVersion(String strVersion) {
		return write(" version=\"") && write(strVersion) && putChar('"');
	}
	/**
	 * A null or empty encoding writes nothing.
	 */
	public boolean outputXMLDeclEncoding(String strEncoding) {
		if (strEncoding == null || strEncoding.length() == 0)
			return true;
		return write(" encoding=\"") && write(strEncoding) && putChar('"');
	}
	public boolean outputXMLDeclStandalone(boolean bStandalone) {
		return write(bStandalone ? " standalone=\"yes\"" : " standalone=\"no\"");
	}
	public boolean outputXMLDeclCloseToken() {
		return write("?>");
	}

	// document type declaration

	public boolean outputDTDTagMarkBegin(String strName) {
		return write("<!DOCTYPE ") && write(strName);
	}
	public boolean outputDTDTagMarkBeginBracket() {
		return putChar('[');
	}
	public boolean outputDTDTagMarkEndBracket() {
		return write("]>");
	}
	public boolean outputSystemString(String strSystemId) {
		return write("SYSTEM ") && outputLiteral(strSystemId);
	}
	public boolean outputPublicString(String strPublicId) {
		return write("PUBLIC ") && outputLiteral(strPublicId);
	}
	/**
	 * A null system identifier is left out.
	 */
	public boolean outputPublicString(String strPublicId, String strSystemId) {
		if (!outputPublicString(strPublicId))
			return false;
		return strSystemId == null || (putChar(' ') && outputLiteral(strSystemId));
	}
	public boolean outputNdataString(String strNotation) {
		return write(" NDATA ") && write(strNotation);
	}
	public boolean outputEntityTagMarkBegin(String strName) {
		return write("<!ENTITY ") && write(strName) && putChar(' ');
	}
	/**
	 * Writes the value quoted; '"' and '%' become character references so the literal reads back
	 * the same.
	 */
	public boolean outputEntityValue(String strValue, boolean bDec) {
		if (!putChar('"'))
			return false;
		for (int n = 0; strValue != null && n < strValue.length(); n++) {
			char c = strValue.charAt(n);
			if (c == '"' || c == '%') {
				if (!outputCharacterReference(c, bDec))
					return false;
			} else if (!putChar(c, bDec ? DEC : HEX))
				return false;
		}
		return putChar('"');
	}
	public boolean outputEntityTagMarkEnd() {
		return putChar('>');
	}
	public boolean outputNotationTagMarkBegin(String strName) {
		return write("<!NOTATION ") && write(strName) && putChar(' ');
	}
	public boolean outputNotationTagMarkEnd() {
		return putChar('>');
	}
	public boolean outputElementDefTagMarkBegin(String strName) {
		return write("<!ELEMENT ") && write(strName) && putChar(' ');
	}
	public boolean outputElementDefTagMarkEnd() {
		return putChar('>');
	}
	public boolean outputContentTypeEmpty() {
		return write("EMPTY");
	}
	public boolean outputContentTypeAny() {
		return write("ANY");
	}
	public boolean outputContentTypePCDATA() {
		return write("#PCDATA");
	}
	/**
	 * Writes "&lt;!ATTLIST name"; the caller adds the space before the first attribute.
	 */
	public boolean outputAttributeDefTagMarkBegin(String strName) {
		return write("<!ATTLIST ") && write(strName);
	}
	public boolean outputAttributeDefTagMarkEnd() {
		return putChar('>');
	}
	/**
	 * The name and the space before its type.
	 */
	public boolean outputAttributeName(String strName) {
		return write(strName) && putChar(' ');
	}
	public boolean outputAttrTypeCDATA() {
		return write("CDATA ");
	}
	public boolean outputAttrTypeID() {
		return write("ID ");
	}
	public boolean outputAttrTypeIDREF() {
		return write("IDREF ");
	}
	public boolean outputAttrTypeIDREFS() {
		return write("IDREFS ");
	}
	public boolean outputAttrTypeENTITY() {
		return write("ENTITY ");
	}
	public boolean outputAttrTypeENTITIES() {
		return write("ENTITIES ");
	}
	public boolean outputAttrTypeNMTOKEN() {
		return write("NMTOKEN ");
	}
	public boolean outputAttrTypeNMTOKENS() {
		return write("NMTOKENS ");
	}
	public boolean outputAttrTypeNOTATION() {
		return write("NOTATION ");
	}
	/**
	 * The default value in quotes (bQuote) or apostrophes, escaped like an attribute value.
	 */
	public boolean outputAttrDefault(String strValue, boolean bQuote, boolean bDec, int nPreDef) {
		char cQuote = bQuote ? '"' : '\'';
		return putChar(cQuote) && outputStringWithEntity(strValue, bDec, nPreDef, true, true) && putChar(cQuote);
	}
	public boolean outputAttrDefaultFixed(String strValue, boolean bQuote, boolean bDec, int nPreDef) {
		return write("#FIXED ") && outputAttrDefault(strValue, bQuote, bDec, nPreDef);
	}
	public boolean outputAttrDefaultRequired() {
		return write("#REQUIRED");
	}
	public boolean outputAttrDefaultImplied() {
		return write("#IMPLIED");
	}

	// escaped text

	/**
	 * Writes text with the predefined entities chosen by nPreDef (see the class comment). Chars
	 * the encoding cannot hold become character references, decimal with bDec.
	 *
	 * @param bAmpBrace false leaves an '&amp;' right before '{' unescaped, as HTML attributes want
	 * @param bInAttr inside an attribute value tab, LF and CR become character references so they
	 * survive attribute normalization
	 */
	public boolean outputStringWithEntity(String str, boolean bDec, int nPreDef, boolean bAmpBrace, boolean bInAttr) {
		if (str == null)
			return true;
		short mode = bDec ? DEC : HEX;
		int nLen = str.length();
		for (int n = 0; n < nLen; n++) {
			char c = str.charAt(n);
			boolean bOk;
			if (c == '<' && (nPreDef & 0x01) != 0)
				bOk = write("&lt;");
			// "]]>" may not appear in text, so its '>' is always escaped there.
			else if (c == '>' && ((nPreDef & 0x02) != 0 || (!bInAttr && n >= 2 && str.charAt(n - 1) == ']' && str.charAt(n - 2) == ']')))
				bOk = write("&gt;");
			else if (c == '&' && (nPreDef & 0x04) != 0 && (bAmpBrace || n + 1 >= nLen || str.charAt(n + 1) != '{'))
				bOk = write("&amp;");
			else if (c == '"' && (nPreDef & 0x08) != 0)
				bOk = write("&quot;");
			else if (c == '\'' && (nPreDef & 0x10) != 0)
				bOk = (nPreDef & 0x20) != 0 ? write("&#39;") : write("&apos;");
			else if (c == '\r' || (bInAttr && (c == '\t' || c == '\n')))
				bOk = outputCharacterReference(c, bDec);
			else if ((nPreDef & 0x20) != 0 && c >= 160 && c <= 255) {
				Exception last = getException();
				bOk = putChar(c, NONE);
				// A false result with no new exception means the encoding has no such char.
				if (!bOk && getException() == last)
					bOk = putChar('&') && write(HTML_LATIN1[c - 160]) && putChar(';');
			} else
				bOk = putChar(c, mode);
			if (!bOk)
				return false;
		}
		return true;
	}

	/**
	 * Writes the text as a CDATA section. "]]&gt;" is split over two sections, and a char the
	 * encoding cannot hold ends the section for a character reference and opens a new one.
	 */
	public boolean outputStringAsCDataSection(String str, boolean bDec) {
		if (!outputCDATATagMarkBegin())
			return false;
		short mode = bDec ? DEC : HEX;
		int nLen = str == null ? 0 : str.length();
		for (int n = 0; n < nLen; n++) {
			char c = str.charAt(n);
			if (c == '>' && n >= 2 && str.charAt(n - 1) == ']' && str.charAt(n - 2) == ']') {
				if (!outputCDATATagMarkEnd() || !outputCDATATagMarkBegin() || !putChar(c))
					return false;
				continue;
			}
			Exception last = getException();
			if (putChar(c, NONE))
				continue;
			if (getException() != last)
				return false;
			if (!outputCDATATagMarkEnd() || !putChar(c, mode))
				return false;
			// A surrogate pair makes one reference, written once the low half arrives.
			if (Character.isHighSurrogate(c) && n + 1 < nLen && Character.isLowSurrogate(str.charAt(n + 1))) {
				if (!putChar(str.charAt(++n), mode))
					return false;
			}
			if (!outputCDATATagMarkBegin())
				return false;
		}
		return outputCDATATagMarkEnd();
	}

	private boolean outputCharacterReference(char c, boolean bDec) {
		return write(bDec ? "&#" + Integer.toString(c) + ";" : "&#x" + Integer.toHexString(c) + ";");
	}

	/**
	 * Quotes a literal with '"', or with '\'' when it holds a '"'. Null writes an empty literal.
	 */
	private boolean outputLiteral(String str) {
		if (str == null)
			str = "";
		char cQuote = str.indexOf('"') < 0 ? '"' : '\'';
		return putChar(cQuote) && write(str) && putChar(cQuote);
	}
}
