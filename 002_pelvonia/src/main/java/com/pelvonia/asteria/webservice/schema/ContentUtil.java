/*
 * Flattens a schema content model into a single list of element wrappers. Nested all, sequence and
 * choice groups are walked recursively and group references are expanded, so the list ends up with
 * element declarations only, in document order.
 */
package com.pelvonia.asteria.webservice.schema;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContentUtil extends XSConstants {

    /**
     * Children that are not element, all, sequence, choice or group, such as annotations or text
     * nodes, are ignored. A sequence holding a and a choice of b or c yields a, b, c, so choice
     * alternatives appear side by side as if all were present.
     */
    private static void processModel(Node target, SchemaProvider provider, List list) {
        for (Node node = target.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isSchemaNode(node, "element")) {
                list.add(new XSElement((Element) node, provider));
            } else if (isSchemaNode(node, "all")) {
                processAll(node, provider, list);
            } else if (isSchemaNode(node, "sequence")) {
                processSequence(node, provider, list);
            } else if (isSchemaNode(node, "choice")) {
                processChoice(node, provider, list);
            } else if (isSchemaNode(node, "group")) {
                XSGroup group = new XSGroup((Element) node, provider);
                list.addAll(group.getContainedElements());
            }
        }
    }

    /**
     * The three entry points behave identically. Compositor semantics are not distinguished in the
     * resulting list.
     */
    public static void processAll(Node target, SchemaProvider provider, List list) {
        processModel(target, provider, list);
    }

    public static void processSequence(Node target, SchemaProvider provider, List list) {
        processModel(target, provider, list);
    }

    public static void processChoice(Node target, SchemaProvider provider, List list) {
        processModel(target, provider, list);
    }

}
