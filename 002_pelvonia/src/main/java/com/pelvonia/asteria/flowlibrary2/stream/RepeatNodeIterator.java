/*
 * Walks the element children of a DOM node that share one namespace URI and local name, starting
 * from a chosen occurrence. setParentNode must run first to find the start element; first()
 * rewinds to it, and next() moves the shared _current cursor through later matching siblings.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class RepeatNodeIterator {
    private String _nsuri;
    private String _name;
    private int _index;
    private Element _current;
    private Element _first;
    public RepeatNodeIterator(String nsuri, String name, int index) {
        _nsuri = nsuri;
        _name = name;
        _index = index;
    }

    public void setParentNode(Node parent) {
        Node node = parent.getFirstChild();
        int cnt = 0;
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                isTarget(node)) {

                // The index is 1-based, and zero or less picks the first match; with index 2 the
                // first match is counted and the loop stops on the second.
                if (_index <= 0) {
                    break;
                }
                cnt++;
                if (cnt == _index) {
                    break;
                }
            }
            node = node.getNextSibling();
        }
        // With fewer matches than the index, node is null here, so first() and current() return
        // null.
        _first = (Element)node;
        _current = _first;
    }

    public Element first() {
        _current = _first;
        return _current;
    }

    public Element current() {
        return _current;
    }

    public Element next() {
        // Once past the last match, each further call keeps returning null.
        if (_current == null) {
            return null;
        }
        Node node = _current.getNextSibling();
        while (node != null &&
               (node.getNodeType() != Node.ELEMENT_NODE ||
                !isTarget(node))) {
            node = node.getNextSibling();
        }
        _current = (Element)node;
        return _current;
    }

    private boolean isTarget(Node node) {
        String nsuri = node.getNamespaceURI();
        String name  = node.getLocalName();
        // A node without a namespace matches only when the iterator's namespace is also null.
        if (nsuri == null) {
            return _nsuri == null && name.equals(_name);
        }
        return nsuri.equals(_nsuri) && name.equals(_name);
    }
}
