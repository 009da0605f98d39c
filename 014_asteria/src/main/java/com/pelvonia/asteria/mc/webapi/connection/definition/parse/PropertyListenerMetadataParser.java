/*
 * Reads a PropertyListener element into a model: an optional target attribute and a list of Case
 * children, each holding Target children with a name and an optional visible flag. Elements here
 * are matched by local name only, so Case and Target are accepted in any namespace, unlike in
 * ParserBase.
 */
package com.pelvonia.asteria.mc.webapi.connection.definition.parse;

import com.pelvonia.asteria.mc.webapi.connection.definition.DefinitionConstants;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.Case;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.PropertyListener;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.Target;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PropertyListenerMetadataParser implements DefinitionConstants {

    private static boolean isTarget(Node node, String name) {
        return node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName());
    }

    private static final String E_CASE = "Case";
    private static final String E_TARGET = "Target";
    private static final String A_VALUE = "value";

    public PropertyListenerMetadataParser() {
    }

    public PropertyListener parse(Element el) {
        PropertyListener propertyListener = new PropertyListener();

        // target is only set when the attribute exists; otherwise the model keeps its own value.
        if (el.getAttributeNode(A_TARGET) != null) {
            propertyListener.setTarget(el.getAttribute(A_TARGET));
        }

        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTarget(node, E_CASE)) {
                processCaseElement((Element)node, propertyListener);
            }
        }

        return propertyListener;
    }

    private void processCaseElement(Element el, PropertyListener propertyListener) {
        // A Case without a value attribute gets an empty string.
        Case caseObj = new Case(el.getAttribute(A_VALUE));

        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isTarget(node, E_TARGET)) {
                processTargetElement((Element)node, caseObj);
            }
        }

        propertyListener.addCase(caseObj);
    }

    private void processTargetElement(Element el, Case caseObj) {
        Target target = new Target(el.getAttribute(A_NAME));

        // When visible is absent the Target keeps its own value; otherwise any value other than a
        // case-insensitive "true" means false.
        if (el.getAttributeNode(A_VISIBLE) != null) {
            target.setVisible(Boolean.valueOf(el.getAttribute(A_VISIBLE)));
        }

        caseObj.addTarget(target);
    }
}
