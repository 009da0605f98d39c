/*
 * Shared base for namespace-aware parsers: holds a target namespace and uses DOMUtil.isQName to
 * test whether a DOM node is an element with a given name in that namespace.
 */
package com.pelvonia.asteria.mc.webapi.connection.definition.parse;

import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Node;

public abstract class ParserBase {

    private String _targetNamespace;

    protected ParserBase(String targetNamespace) {
        _targetNamespace = targetNamespace;
    }

    public String getTargetNamespace() {
        return _targetNamespace;
    }

    protected void setTargetNamespace(String nsuri) {
        _targetNamespace = nsuri;
    }

    protected boolean isTarget(Node node, String name) {
        return node.getNodeType() == Node.ELEMENT_NODE
                && DOMUtil.isQName(node, _targetNamespace, name);
    }

    @Override
    public String toString() {
        // Reports the simple class name, for example "CategoryMetadataParser".
        String s = getClass().getName();
        int idx = s.lastIndexOf(".");
        if (idx != -1) {
            s = s.substring(idx + 1);
        }
        return s;
    }
}
