/*
 * Exposes the attributes of an ElementImpl as a DOM NamedNodeMap, reading and changing them
 * through the element rather than keeping a list of its own. Lookups by qualified name first split
 * the name into namespace URI and local name with the element's expandQName, then hand off to the
 * NS variants. A null URI goes to the element's un-namespaced attribute lookup. Length and index
 * access read the element's attribute list directly, so they always reflect its current state.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class NamedNodeMap_Element_Attr implements NamedNodeMap {
    private ElementImpl _p;

    /**
     * The cast accepts only ElementImpl; any other Element implementation fails here with
     * ClassCastException.
     */
    public NamedNodeMap_Element_Attr(Element p) {
        _p = ((ElementImpl)p);
    }

    public int getLength() {
        return _p.getAttrList().size();
    }

    /**
     * If expandQName reports failure, lookup returns null instead of throwing.
     */
    public Node getNamedItem(String strName) {
        Name pairQName = new Name(null, "");
        if (!_p.expandQName(strName, pairQName, false))
            return null;
        String strNamespaceURI = (String)pairQName.first;
        String strLocalName = (String)pairQName.second;
        return getNamedItemNS(strNamespaceURI, strLocalName);
    }

    public Node getNamedItemNS(String strNamespaceURI, String strLocalName) {
        if (strNamespaceURI == null)
            return _p.getAttributeNode(strLocalName);
        return _p.getAttributeNodeNS(strNamespaceURI, strLocalName);
    }

    public Node setNamedItem(Node node) throws DOMException {
        return setNamedItemNS(node);
    }

    public Node setNamedItemNS(Node node) throws DOMException {
        // Anything whose node type differs from AttrImpl.type() is rejected with
        // HIERARCHY_REQUEST_ERR before the cast to AttrImpl.
        if (node.getNodeType() != AttrImpl.type()) {
            DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
            throw e;
        }
        return _p.setAttributeNode((AttrImpl)node);
    }

    /**
     * Unlike getNamedItem, a name that cannot be expanded is an error here (NAMESPACE_ERR), and a
     * name that matches nothing raises NOT_FOUND_ERR in removeNamedItemNS.
     */
    public Node removeNamedItem(String strName) throws DOMException {
        Name pairQName = new Name(null, "");
        if (!_p.expandQName(strName, pairQName, false)) {
            DOMException e = new DOMException(DOMException.NAMESPACE_ERR, "");
            throw e;
        }
        String strNamespaceURI = (String)pairQName.first;
        String strLocalName = (String)pairQName.second;
        return removeNamedItemNS(strNamespaceURI, strLocalName);
    }

    public Node removeNamedItemNS(String strNamespaceURI, String strLocalName) throws DOMException {
        AttrImpl attrNode = (AttrImpl) getNamedItemNS(strNamespaceURI, strLocalName);
        if (attrNode == null) {
            DOMException e = new DOMException(DOMException.NOT_FOUND_ERR, "");
            throw e;
        }
        return _p.removeAttributeNode(attrNode);
    }

    public Node item(int nIndex) {
        ArrayList<AttrImpl>vec = _p.getAttrList();
        // Indices outside 0..size-1, negatives included, give null rather than an exception.
        return ((nIndex >= 0) && (nIndex < vec.size())) ? (NodeImpl)vec.get(nIndex) :
                                                                     null;
    }

    public Document getOwnerDocument() {
        return _p.getOwnerDocument();
    }
}
