/*
 * Presents the namespace nodes of an ElementImpl as a NamedNodeMap, working on the element's
 * namespace list in the same way the attribute map works on attributes. Lookups by qualified name
 * expand the name through the element, but getNamedItemNS can find a node only when the URI is
 * null, matching by local name; any non-null URI gives null. As a result, removal with a non-null
 * URI always ends in NOT_FOUND_ERR.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class NamedNodeMap_Element_Namespace implements NamedNodeMap {
    private ElementImpl _p;

    public NamedNodeMap_Element_Namespace(Element p) {
        _p = ((ElementImpl)p);
    }

    public int getLength() {
        return _p.getNamespaceList().size();
    }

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
            return _p.getNamespaceNode(strLocalName);
        return null;
    }

    public Node setNamedItem(Node node) throws DOMException {
        return setNamedItemNS(node);
    }

    public Node setNamedItemNS(Node node) throws DOMException {
        // Only Namespace nodes are accepted, recognised by the custom type from Namespace.type();
        // any other node raises HIERARCHY_REQUEST_ERR.
        if (node.getNodeType() != Namespace.type()) {
            DOMException e = new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
            throw e;
        }
        return _p.setNamespaceNode((Namespace)node);
    }

    public Node removeNamedItem(String strName) throws DOMException {
        Name pairQName = new Name(null, "");
        // A name that cannot be expanded is an error here (NAMESPACE_ERR), whereas getNamedItem
        // returns null in that case.
        if (!_p.expandQName(strName, pairQName, false)) {
            DOMException e = new DOMException(DOMException.NAMESPACE_ERR, "");
            throw e;
        }
        String strNamespaceURI = (String)pairQName.first;
        String strLocalName = (String)pairQName.second;
        return removeNamedItemNS(strNamespaceURI, strLocalName);
    }

    public Node removeNamedItemNS(String strNamespaceURI, String strLocalName) throws DOMException {
        // This goes through getNamedItemNS, so a non-null URI always finds nothing and throws
        // NOT_FOUND_ERR.
        Namespace namespaceNode = (Namespace)getNamedItemNS(strNamespaceURI, strLocalName);
        if (namespaceNode == null) {
            DOMException e = new DOMException(DOMException.NOT_FOUND_ERR, "");
            throw e;
        }
        return _p.removeNamespaceNode(namespaceNode);
    }

    public Node item(int nIndex) {
        ArrayList<Namespace>vec = _p.getNamespaceList();
        // Indices outside 0..size-1 give null.
        return ((nIndex >= 0) && (nIndex < vec.size())) ? (Node)vec.get(nIndex) :
                                                                     null;
    }

    public Document getOwnerDocument() {
        return _p.getOwnerDocument();
    }
}
