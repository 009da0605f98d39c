/*
 * Decides whether a symbol-table element's schema node carries occurrence constraints of its own.
 */
package com.pelvonia.asteria.webservice.schema;

import org.apache.axis.wsdl.symbolTable.Element;
import org.w3c.dom.Node;

public class AxisUtil extends XSConstants {

    /**
     * Returns false when there is no DOM node or when the node is an element declaration. Any
     * other node is read as a model group and asked for its occurs settings.
     */
    public static boolean hasOccursFromAxisElement(Element el) {
        Node node = el.getNode();
        if (node == null) {
            return false;
        }
        if (isSchemaNode(node, "element")) {
            // <element> node.
            return false;
        }
        // <choice> || <sequence> || <all>
        XSElement xe = new XSElement((org.w3c.dom.Element) node);
        return xe.hasOccurs();
    }
    
}
