package com.pelvonia.ipex.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is internally used to implement
 * <code>Document.getElementsByTagName</code>. The list is live: each call
 * traverses the subtree of the root node with a NodeIterator and matches
 * elements by namespace URI and local name, where "*" matches any value.
 * 
 * @see org.w3c.dom.Document#getElementsByTagNameNS(java.lang.String, java.lang.String)
 * @see org.w3c.dom.Document#getElementsByTagName(java.lang.String)
 */
class GetElementsByTagNameNodeList implements NodeList {

	private NodeImpl _node;

    private String _strNamespaceURI;

    private String _strLocalName;

    /**
     * Creates a GetElementsByTagNameNodeList object.
     * 
     * @param node Root node to start traversal
     * @param strNamespaceURI namespace URI of element
     * @param strLocalName local name of element
     */
    public GetElementsByTagNameNodeList(Node node, String strNamespaceURI,
        String strLocalName) {

        _node = (NodeImpl) node;
        _strNamespaceURI = strNamespaceURI;
        _strLocalName = strLocalName;
    }

    /**
     * The number of nodes in the list. The range of valid child node indices is
     * 0 to <code>length-1</code> inclusive.
     * 
     * @return The number of nodes in the list.
     */
    public int getLength() {
        NodeImpl nodeNext = null;
        NodeImpl nodeParent = _node;

        while (nodeParent != null && nodeParent.getNextSibling() == null) {
            nodeParent = (NodeImpl) nodeParent.getParentNode();
        }

        if (nodeParent != null) {
            nodeNext = (NodeImpl) nodeParent.getNextSibling();
        }

        int nCount = 0;

        NodeIterator it = new NodeIterator(_node);
        Node node = it.nextNode();

        while (node != nodeNext) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (((_strNamespaceURI == null && node.getNamespaceURI() == null)
                        || (_strNamespaceURI != null &&
                            ((node.getNamespaceURI() != null &&
                                node.getNamespaceURI().equals(_strNamespaceURI))
                             || _strNamespaceURI.equals("*")))) &&
                    (node.getLocalName().equals(_strLocalName) ||
                            _strLocalName.equals("*")))
                {
                    nCount++;
                }
            }
            node = it.nextNode();
        }

        return nCount;
    }

    /**
     * Returns the <code>index</code> th item in the collection. If
     * <code>index</code> is greater than or equal to the number of nodes in
     * the list, this returns <code>null</code>.
     * 
     * @param nIndex Index into the collection.
     * @return The node at the <code>index</code> th position in the
     *        <code>NodeList</code>, or <code>null</code> if that is not a
     *        valid index.
     */
    public Node item(int nIndex) {
        NodeImpl nodeNext = null;
        NodeImpl nodeParent = _node;

        while (nodeParent != null && nodeParent.getNextSibling() == null) {
            nodeParent = (NodeImpl) nodeParent.getParentNode();
        }

        if (nodeParent != null) {
            nodeNext = (NodeImpl) nodeParent.getNextSibling();
        }

        int nCount = 0;

        NodeIterator it = new NodeIterator(_node);
        Node node = it.nextNode();

        while (node != nodeNext) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (((_strNamespaceURI == null && node.getNamespaceURI() == null)
                        || (_strNamespaceURI != null &&
                            ((node.getNamespaceURI() != null &&
                                node.getNamespaceURI().equals(_strNamespaceURI))
                             || _strNamespaceURI.equals("*")))) &&
                    (node.getLocalName().equals(_strLocalName) ||
                            _strLocalName.equals("*")))
                {
                    if (nCount == nIndex) {
                        return node;
                    } else {
                        nCount++;
                    }
                }
            }
            node = it.nextNode();
        }

        return null;
    }

}
