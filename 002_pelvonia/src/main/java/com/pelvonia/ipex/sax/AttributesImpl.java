/*
 * Adapts the parser's attribute list for one element to the SAX Attributes interface. The
 * constructor does all checking up front. It resolves each attribute's prefix through the document
 * handler, and it rejects unbound prefixes and duplicate namespace-URI/local-name pairs. It also
 * expands entity references in values written in the document and normalizes each value by its
 * declared type. After that, lookups read names and types from _attrs and values from _vecValue.
 * An index that is out of range gives an empty string rather than null.
 */
package com.pelvonia.ipex.sax;

import com.pelvonia.ipex.parser.AttrType;
import com.pelvonia.ipex.parser.Attribute;
import com.pelvonia.ipex.parser.AttributeList;
import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.util.Pair;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

class AttributesImpl implements Attributes {
	private SAXDocumentHandler _pSAXDocumentHandler;
	private String _strElemPrefix;
	private String _strElemLocalName;
	private AttributeList _attrs;
	/**
	 * Processed values in attribute order, so index n here matches index n in _attrs.
	 */
	private ArrayList<String> _vecValue;

	public AttributesImpl(SAXDocumentHandler pSAXDocumentHandler, String strElemPrefix, String strElemLocalName, AttributeList attrs, int nLine) throws SAXParseException {
		_pSAXDocumentHandler = pSAXDocumentHandler;
		_strElemPrefix = strElemPrefix;
		_strElemLocalName = strElemLocalName;
		_attrs = attrs;

		_vecValue = new ArrayList<String>();

		// Names seen so far, as (namespace URI, local name) pairs compared through Pair's equals.
		// Two different prefixes bound to the same URI, with the same local name, therefore count
		// as a duplicate.
		ArrayList<Pair> vecName = new ArrayList<Pair>();
		for (int n = 0; n < _attrs.getLength(); n++) {
			Attribute attr = _attrs.getAttribute(n);

			String strNamespaceURI = getNamespaceURIBuffer(attr);

			// Only a prefixed attribute is rejected for a null URI; an unprefixed one passes this
			// check even when the lookup returns null.
			if (attr.getPrefix() != null && strNamespaceURI == null) {
				throw pSAXDocumentHandler.reportError(SAXParseExceptionImpl.FE_UNDEFINED_NAMESPACE_REFERENCE, attr.getName(), nLine);
			}

			Pair name = new Pair(strNamespaceURI, attr.getLocalName());
			if (vecName.indexOf(name) != -1) {
				throw pSAXDocumentHandler.reportError(SAXParseExceptionImpl.FE_DUPLICATED_ATTRIBUTE, attr.getName(), nLine);
			}

			vecName.add(name);

			String strValue = "";

			// Default values from the declaration are used as they stand. Only values written in
			// the document go through entity expansion, and a null result from expansion is
			// reported as an invalid value.
			if (attr.isDefault()) {
				strValue = attr.getValue();
			} else {
				strValue = _pSAXDocumentHandler.expandAttributeValue(attr.getValue(), null, nLine, false);
				if (strValue == null) {
					throw pSAXDocumentHandler.reportError(SAXParseExceptionImpl.FE_INVALID_ATTRIBUTE_VALUE, attr.getValue(), nLine);
				}
			}

			AttributeDecl decl = getDecl(attr);
			// An attribute with no declaration is treated as CDATA, so its spaces are kept as
			// written.
			short type = ((decl != null) ? decl.getType() : AttrType.CDATA);

			strValue = normalizeValue(strValue, type);

			_vecValue.add(strValue);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getLength()
	 */
	public int getLength() {
		return _attrs.getLength();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getURI(int)
	 */
	public String getURI(int nIndex) {
		Attribute attr = getAttribute(nIndex);
		// Both a bad index and an unbound prefix give an empty string here.
		return (attr != null) ? getNamespaceURI(attr) : "";
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getLocalName(int)
	 */
	public String getLocalName(int nIndex) {
		Attribute attr = getAttribute(nIndex);
		return (attr != null) ? attr.getLocalName() : "";
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getQName(int)
	 */
	public String getQName(int nIndex) {
		Attribute attr = getAttribute(nIndex);
		return (attr != null) ? attr.getName() : "";
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getType(int)
	 */
	public String getType(int nIndex) {
		Attribute attr = getAttribute(nIndex);
		if (attr == null) {
			return "";
		}

		AttributeDecl decl = getDecl(attr);
		if (decl == null) {
			// With no declaration found, the SAX type is "CDATA", matching how the constructor
			// normalized the value.
			return "CDATA";
		}

		return decl.getTypeString();

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getValue(int)
	 */
	public String getValue(int nIndex) {
		return (0 <= nIndex && nIndex < _vecValue.size()) ? _vecValue.get(nIndex) : "";
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getIndex(java.lang.String, java.lang.String)
	 */
	public int getIndex(String strNamespaceURI, String strLocalName) {
		for (int n = 0; n < _attrs.getLength(); n++) {
			Attribute attr = _attrs.getAttribute(n);
			if (strLocalName.equals(attr.getLocalName())) {
				// A null namespace matches only attributes whose resolved URI is empty, and the
				// first match in list order wins. For example, getIndex(null, "id") finds an
				// unprefixed id only when its prefix lookup gives null or "".
				if (strNamespaceURI == null && getNamespaceURI(attr).length() == 0) {
					return n;
				}
				else if (strNamespaceURI != null && strNamespaceURI.equals(getNamespaceURI(attr))) {
					return n;
				}
			}
		}
		
		return -1;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getIndex(java.lang.String)
	 */
	public int getIndex(String strQName) {
		for (int n = 0; n < _attrs.getLength(); n++) {
			if (strQName.equals(_attrs.getAttribute(n).getName())) {
				return n;
			}
		}
		
		return -1;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getType(java.lang.String, java.lang.String)
	 */
	public String getType(String strNamespaceURI, String strLocalName) {
		// A miss gives -1, which the index overload turns into an empty string.
		return getType(getIndex(strNamespaceURI, strLocalName));
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getType(java.lang.String)
	 */
	public String getType(String strQName) {
		return getType(getIndex(strQName));
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getValue(java.lang.String, java.lang.String)
	 */
	public String getValue(String strNamespaceURI, String strLocalName) {
		return getValue(getIndex(strNamespaceURI, strLocalName));
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.Attributes#getValue(java.lang.String)
	 */
	public String getValue(String strQName) {
		return getValue(getIndex(strQName));
	}

	private Attribute getAttribute(int nIndex) {
		return (0 <= nIndex && nIndex < _attrs.getLength()) ? _attrs.getAttribute(nIndex) : null;
	}
	private String getNamespaceURIBuffer(Attribute attr) {
		return _pSAXDocumentHandler.getNamespaceURI(attr.getPrefix(), false);
	}

	private String getNamespaceURI(Attribute attr) {
		String strNamespaceURI = getNamespaceURIBuffer(attr);
		return (strNamespaceURI != null) ? strNamespaceURI : "";
	}

	private AttributeDecl getDecl(Attribute attr) {
		return _pSAXDocumentHandler.getAttributeDecl(_strElemPrefix, _strElemLocalName, attr);
	}

	/**
	 * Returns the value unchanged when it has no space character or the type is CDATA; otherwise
	 * it goes to NameCharacter.normalize. For example, "a  b" stays as it is for CDATA but is
	 * normalized for NMTOKENS.
	 */
	public static String normalizeValue(String strValue, short type) {
		if (strValue.indexOf(' ') == -1) {
			return strValue;
		}
		if (type == AttrType.CDATA) {
			return strValue;
		}

		return NameCharacter.normalize(strValue);
	}
}
