/*
 * Orders nodes by their position in the document, so sorting with this comparator gives document
 * order. Attribute and namespace nodes are first replaced by their owner elements. Two such nodes
 * on the same element compare by name, and an element comes before its own attributes and
 * namespace nodes. Both nodes then climb to a common depth and on to sibling ancestors under a
 * shared parent, and those siblings' getIndex values decide. Nodes from different documents are
 * compared by hashCode difference, which does not follow document order.
 */
package com.pelvonia.ipex.dom;

import java.util.Comparator;

import org.w3c.dom.Node;

public class NodePositionComp implements Comparator<Node> {
    public int compare(Node objLhs, Node objRhs) {
        // getLevel and getIndex below exist only on NodeImpl, so any other Node implementation is
        // rejected.
        if (!(objLhs instanceof NodeImpl) || !(objRhs instanceof NodeImpl)) {
            ClassCastException e = new ClassCastException();
            throw e;
        }
        NodeImpl nodeLhs = (NodeImpl)objLhs;
        NodeImpl nodeRhs = (NodeImpl)objRhs;

        // Nodes in different documents share no tree, so identity hash values decide their order.
        if (nodeLhs.getOwnerDocument() != nodeRhs.getOwnerDocument())
            return nodeLhs.hashCode() - nodeRhs.hashCode();
        if (nodeLhs == nodeRhs)
            return 0;

        // Attribute and namespace nodes are positioned via their owner element
        short typeLhs = nodeLhs.getNodeType();
        short typeRhs = nodeRhs.getNodeType();
        // With the same owner, names decide. For example, attribute "b" against namespace "a"
        // gives "b".compareTo("a") > 0, so the namespace sorts first.
        if (typeLhs == Node.ATTRIBUTE_NODE) {
            if (typeRhs == Node.ATTRIBUTE_NODE) {
                if (((AttrImpl)nodeLhs).getOwnerElement() ==
                    ((AttrImpl)nodeRhs).getOwnerElement())
                    return nodeLhs.getNodeName().compareTo(nodeRhs.getNodeName());
                nodeLhs = ((AttrImpl)nodeLhs).getOwnerElement();
                nodeRhs = ((AttrImpl)nodeRhs).getOwnerElement();
            } else if (typeRhs == Namespace.type()) {
                if (((AttrImpl)nodeLhs).getOwnerElement() ==
                    ((Namespace)nodeRhs).getOwnerElement())
                    return nodeLhs.getNodeName().compareTo(nodeRhs.getNodeName());
                nodeLhs = ((AttrImpl)nodeLhs).getOwnerElement();
                nodeRhs = (NodeImpl)((Namespace)nodeRhs).getOwnerElement();
            } else {
                // An attribute or namespace node sorts after its own element (1); the mirrored
                // cases below return -1 when the element is on the left.
                if (((AttrImpl)nodeLhs).getOwnerElement() == nodeRhs)
                    return 1;
                nodeLhs = ((AttrImpl)nodeLhs).getOwnerElement();
            }
        } else if (typeLhs == Namespace.type()) {
            if (typeRhs == Node.ATTRIBUTE_NODE) {
                if (((Namespace)nodeLhs).getOwnerElement() ==
                    ((AttrImpl)nodeRhs).getOwnerElement())
                    return nodeLhs.getNodeName().compareTo(nodeRhs.getNodeName());
                nodeLhs = (NodeImpl)((Namespace)nodeLhs).getOwnerElement();
                nodeRhs = ((AttrImpl)nodeRhs).getOwnerElement();
            } else if (typeRhs == Namespace.type()) {
                if (((Namespace)nodeLhs).getOwnerElement() ==
                    ((Namespace)nodeRhs).getOwnerElement())
                    return nodeLhs.getNodeName().compareTo(nodeRhs.getNodeName());
                nodeLhs = (NodeImpl)((Namespace)nodeLhs).getOwnerElement();
                nodeRhs = (NodeImpl)((Namespace)nodeRhs).getOwnerElement();
            } else {
                if (((Namespace)nodeLhs).getOwnerElement() == nodeRhs)
                    return 1;
                nodeLhs = (NodeImpl)((Namespace)nodeLhs).getOwnerElement();
            }
        } else if (typeRhs == Node.ATTRIBUTE_NODE) {
            if (((AttrImpl)nodeRhs).getOwnerElement() == nodeLhs)
                return -1;
            nodeRhs = ((AttrImpl)nodeRhs).getOwnerElement();
        } else if (typeRhs == Namespace.type()) {
            if (((Namespace)nodeRhs).getOwnerElement() == nodeLhs)
                return -1;
            nodeRhs = (NodeImpl)((Namespace)nodeRhs).getOwnerElement();
        }

        // The deeper node is lifted until both levels match. If it lands on the other node, that
        // node is its ancestor and comes first: a level-1 element on the left against its level-3
        // grandchild lifts the grandchild back to the element, so bLeft gives -1. At equal depth,
        // both nodes climb in step until their parents coincide.
        if (nodeLhs.getLevel() != nodeRhs.getLevel()) {
            int nLevel =
                nodeLhs.getLevel() < nodeRhs.getLevel() ? nodeLhs.getLevel() : nodeRhs.getLevel();
            boolean bLeft = nLevel == nodeLhs.getLevel();
            for (; nodeLhs.getLevel() != nLevel;
                 nodeLhs = (NodeImpl)nodeLhs.getParentNode())
                ;
            for (; nodeRhs.getLevel() != nLevel;
                 nodeRhs = (NodeImpl)nodeRhs.getParentNode())
                ;
            if (nodeLhs == nodeRhs)
                return bLeft ? -1 : 1;
            NodeImpl parentLhs = nodeLhs;
            NodeImpl parentRhs = nodeRhs;
            // Each round recomputes the parents from the current nodes and advances the nodes only
            // while the parents differ. The loop therefore ends with two siblings under their
            // lowest common parent.
            while (parentLhs != parentRhs) {
                parentLhs = (NodeImpl)nodeLhs.getParentNode();
                parentRhs = (NodeImpl)nodeRhs.getParentNode();
                if (parentLhs != parentRhs) {
                    nodeLhs = parentLhs;
                    nodeRhs = parentRhs;
                }
            }
        } else
            for (; nodeLhs.getParentNode() != nodeRhs.getParentNode();
                 nodeLhs = (NodeImpl)nodeLhs.getParentNode(), nodeRhs =
                 (NodeImpl)nodeRhs.getParentNode())
                ;
        // Sibling positions decide the order; for example, indices 2 and 5 give -3, so the left
        // node comes first.
        return nodeLhs.getIndex() - nodeRhs.getIndex();
    }
}
