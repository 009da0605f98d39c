/*
 * Represents a namespace declaration as a DOM node of custom type 10007, backed either by its own
 * prefix and URI strings or by a wrapped attribute. When an attribute is attached, the name and
 * value come from it; otherwise they come from the stored strings, with "" in place of null. The
 * node hangs off an owner element rather than a parent, so in-scope namespace queries and the
 * XPath parent route through that element. Validation checks the node against the doctype's
 * attribute definition for its owner element and collects values in caller-supplied maps and
 * lists.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.util.NameCharacter;

import java.util.ArrayList;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Namespace extends NodeImpl {
    /**
     * Bit values combined in _nFlags; both constructors start a node with only SPECIFIED set.
     */
    public static final short SPECIFIED = 1;
    public static final short IMPLICIT = 2;
    public static final short XPATH = 4;
    /**
     * When this is non-null, getNodeName and getNodeValue read from it and ignore _strPrefix and
     * _strURI.
     */
    private AttrImpl _attr;
    private String _strPrefix;
    private String _strURI;
    private ElementImpl _ownerElement;
    private int _nFlags;

    protected Namespace(Document doc, String strPrefix, String strURI,
                        boolean bValidateName) throws DOMException {
        super(doc);
        _attr = null;
        _ownerElement = null;
        _strPrefix = null;
        _strURI = null;
        _nFlags = SPECIFIED;

        // With bValidateName set, a non-null prefix must be "" or a valid NCName (see
        // isValidName).
        if (bValidateName && strPrefix != null && !isValidName(strPrefix)) {
            DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
            throw e;
        }
        // Prefix and URI must be both null or both non-null, and the reserved prefixes "xml" and
        // "xmlns" must be bound to their fixed W3C URIs; for example, prefix "xml" with any other
        // URI raises NAMESPACE_ERR.
        if (strURI != null && strPrefix == null || strURI == null && strPrefix != null || (strPrefix != null && strPrefix.equals("xml") && (strURI == null || !strURI.equals("http://www.w3.org/XML/1998/namespace"))) || (strPrefix != null && strPrefix.equals("xmlns") && (strURI == null || !strURI.equals("http://www.w3.org/2000/xmlns/")))) {
            DOMException e = new DOMException(DOMException.NAMESPACE_ERR, "");
            throw e;
        }
        if (strPrefix != null)
            _strPrefix = strPrefix;
        if (strURI != null)
            _strURI = strURI;
    }

    /**
     * Wraps an existing attribute without any name or URI checks.
     */
    protected Namespace(Document doc, Attr attr) {
        super(doc);
        _attr = (AttrImpl)attr;
        _ownerElement = null;
        _strPrefix = null;
        _strURI = null;
        _nFlags = SPECIFIED;
    }

    public String getPrefix() {
        return getNodeName();
    }

    public String getURI() {
        return getNodeValue();
    }

    public void setURI(String strURI) {
        setNodeValue(strURI);
    }

    public boolean getSpecified() {
        return(_nFlags & SPECIFIED) != 0;
    }

    /**
     * With an attribute, a prefixed one such as xmlns:a yields its local name "a", and an
     * unprefixed one yields "". Without an attribute, a null prefix also yields "".
     */
    public String getNodeName() {
        return(_attr != null) ? (_attr.getPrefix() == null) ? "" : _attr.getLocalName() :
               (_strPrefix != null) ? _strPrefix : "";
    }

    public String getNodeValue() throws DOMException {
        return(_attr != null) ? _attr.getValue() : (_strURI != null) ? _strURI : "";
    }

    /**
     * For a string-backed node getPrefix yields "" rather than null, so a null or empty value
     * there always raises INVALID_CHARACTER_ERR.
     */
    public void setNodeValue(String strValue) throws DOMException {
        if (getPrefix() != null && (strValue == null || strValue.length() == 0)) {
            DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
            throw e;
        }
        if (_attr != null)
            _attr.setValue(strValue);
        else
            _strURI = strValue;
    }

    /**
     * A non-standard node type that must match type(), which the map and comparator classes
     * compare against.
     */
    public short getNodeType() {
        return 10007;
    }

    /**
     * Goes through the target document's factory. An attribute-backed node passes the same
     * attribute to createNamespace; a string-backed one is rebuilt from its prefix and URI with
     * name validation turned off.
     */
    public Node cloneNode(boolean bDeep, Document doc) {
        if (doc == null)
            doc = getOwnerDocument();

        if (_attr != null)
            return((DocumentImpl)doc).createNamespace(_attr);
        return((DocumentImpl)doc).createNamespace(getPrefix(), getURI(), false);
    }

    public void setOwnerDocument(Document doc) throws DOMException {
        if (doc == getOwnerDocument())
            return;
        // A node owned by an element may move only to that element's document; any other target
        // raises HIERARCHY_REQUEST_ERR.
        if (getOwnerElement() != null &&
            getOwnerElement().getOwnerDocument() != doc) {
            DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
            throw e;
        }
        super.setOwnerDocument((DocumentImpl)doc);
    }

    public Element getOwnerElement() {
        return _ownerElement;
    }

    public boolean checkEntityReference(boolean bInternal) {
        return true;
    }

    /**
     * Scoped lookups go to the owner element when there is one, otherwise to the NodeImpl
     * defaults.
     */
    public Namespace getInscopeNamespaceByPrefix(String strPrefix) {
        return getOwnerElement() != null ?
               ((ElementImpl)getOwnerElement()).getInscopeNamespaceByPrefix(strPrefix) :
               super.getInscopeNamespaceByPrefix(strPrefix);
    }

    public Namespace getInscopeNamespaceByURI(String strNamespaceURI,
                                              boolean bUseDefaultNamespace) {
        return getOwnerElement() != null ? ((ElementImpl)getOwnerElement()).getInscopeNamespaceByURI(strNamespaceURI, bUseDefaultNamespace) :
               super.getInscopeNamespaceByURI(strNamespaceURI, bUseDefaultNamespace);
    }

    public NamedNodeMap getInscopeNamespaces() {
        return getOwnerElement() != null ? ((ElementImpl)getOwnerElement()).getInscopeNamespaces() :
               super.getInscopeNamespaces();
    }

    public String getXPathName() {
        return getNodeName();
    }

    public Node getXPathParentNode() {
        return getOwnerElement();
    }

    public String getPrefixBuffer() {
        return getNodeName();
    }

    public String getURIBuffer() {
        return getNodeValue();
    }

    public void setOwnerElement(Element elem) {
        _ownerElement = (ElementImpl)elem;
    }

    public void setSpecified(boolean bSpecified) {
        if (bSpecified)
            _nFlags |= SPECIFIED;
        else
            _nFlags &= ~SPECIFIED;
    }

    public boolean validateInternal(boolean bDeep,
                                    DOMErrorHandler pDOMErrorHandler,
                                    TreeMap<String, ElementImpl>mapId,
                                    ArrayList<NodeImpl>vecAttrIdRef) {
        // Returns false without reporting when there is no owner element or no doctype. It reports
        // error 218 with the node name when the doctype has no definition for this element and
        // name pair.
        boolean bValid = true;
        ElementImpl elem = (ElementImpl)getOwnerElement();
        if (elem != null) {
            DocumentTypeImpl doctype =
                (DocumentTypeImpl)getOwnerDocument().getDoctype();
            if (doctype != null) {
                AttributeDefinitionToken token =
                    doctype.getAttributeDefinitionToken(elem.getNodeName(),
                                                        getNodeName());
                if (token != null) {
                    if (!validateInternal(pDOMErrorHandler, mapId, vecAttrIdRef,
                                          token))
                        bValid = false;
                } else {
                    if (pDOMErrorHandler != null)
                        pDOMErrorHandler.error(218,
                                               this, getLine(), getNodeName());
                    bValid = false;
                }
            } else
                bValid = false;
        } else
            bValid = false;
        return bValid;
    }

    public boolean validateInternal(DOMErrorHandler pDOMErrorHandler,
                                    TreeMap<String, ElementImpl>mapId,
                                    ArrayList<NodeImpl>vecAttrIdRef,
                                    AttributeDefinitionToken token) {
        boolean bValid = true;
        ElementImpl elem = (ElementImpl)getOwnerElement();
        // A type-2 token puts the value into mapId for the owner element, and a value already
        // present reports error 210. Types 3 and 4 append this node to vecAttrIdRef instead.
        if (token.getType() == 2) {
            if (mapId != null)
                if (!mapId.containsKey(getNodeValue())) {
                    mapId.put(getNodeValue(), elem);
                } else {
                    if (pDOMErrorHandler != null)
                        pDOMErrorHandler.error(210,
                                               this, getLine(), getNodeValue());
                    bValid = false;
                }
        } else if (token.getType() == 3 ||
                   token.getType() == 4) {
            if (vecAttrIdRef != null)
                vecAttrIdRef.add(this);
        }
        String strUnnormalizedValue = getNodeValue();
        if (!token.isValidValue(strUnnormalizedValue)) {
            if (pDOMErrorHandler != null)
                pDOMErrorHandler.error(204,
                                       this, getLine(), getNodeValue());
            bValid = false;
        }

        DocumentInfo documentInfo =
            ((DocumentImpl)getOwnerDocument()).getDocumentInfo();

        // This check applies only in a standalone document and only when the definition is not an
        // internal declaration. It reports error 219 when the node is not specified, or when the
        // value differs from token.normalizeValue of itself.
        if (documentInfo != null && documentInfo.isStandalone() &&
            !token.getAttributeDefinition().isInternalDecl()) {

            if (!getSpecified()) {
                if (pDOMErrorHandler != null)
                    pDOMErrorHandler.error(219,
                                           this, getLine(), getNodeName());
                bValid = false;
            } else if (!strUnnormalizedValue.equals(token.normalizeValue(strUnnormalizedValue))) {
                if (pDOMErrorHandler != null)
                    pDOMErrorHandler.error(219,
                                           this, getLine(), getNodeName());
                bValid = false;
            }
        }
        return bValid;
    }

    /**
     * Uses the same keying as validateInternal but reports nothing; the first element stored for a
     * value stays, and later duplicates are ignored.
     */
    public void updateIdMap(TreeMap<String, ElementImpl>pmapId) {
        DocumentTypeImpl doctype =
            (DocumentTypeImpl)getOwnerDocument().getDoctype();
        if (doctype == null)
            return;
        Element elem = getOwnerElement();
        if (elem == null)
            return;
        AttributeDefinitionToken token =
            doctype.getAttributeDefinitionToken(elem.getNodeName(),
                                                getNodeName());
        if (token != null && token.getType() == 2 &&
            !pmapId.containsKey(getNodeValue()))
            pmapId.put(getNodeValue(), (ElementImpl)elem);
    }

    public int getFlags() {
        return _nFlags;
    }

    /**
     * Replaces only the bits in nMasks. For example, flags 3 with setFlags(4, 6): 3 & ~6 = 1, then
     * 4 & 6 = 4, which gives 5.
     */
    public void setFlags(int nFlags, int nMasks) {
        _nFlags &= ~nMasks;
        _nFlags |= nFlags & nMasks;
    }

    protected Attr getAttr() {
        return _attr;
    }

    protected void setAttr(Attr attr) {
        _attr = (AttrImpl)attr;
    }

    /**
     * The empty string passes, so an empty prefix is accepted; any other string must be a valid
     * NCName.
     */
    public static boolean isValidName(String strName) {
        return strName.length() == 0 || NameCharacter.validNCName(strName);
    }

    public static short type() {
        return 10007;
    }
}
