/*
 * Walks a DOM tree in document order, holding the position in one field that nextNode,
 * previousNode and currentNode share; the copy constructor starts a separate cursor at the same
 * node.
 */
package com.pelvonia.asteria.util.xml;

import org.w3c.dom.Node;

/**
 * DOM 노드를 문서 순서대로 앞뒤로 순회하는 간단한 NodeIterator
 * 
 */
public class NodeIterator
{
    private Node _node;
    
    /**
     * 생성자
     * @param node 
     */
    public NodeIterator(Node node)
    {
        _node = node;
    }

    /**
     * 생성자
     * @param it 
     */
    public NodeIterator(NodeIterator it)
    {
        _node = it._node;
    }

    /**
     * 다음 노드
     * @return 
     */
    public Node nextNode()
    {
        if (_node != null) {
            if ( _node.hasChildNodes() ) {
                _node = _node.getFirstChild();
            }
            else if ( _node.getNextSibling() != null ) {
                _node = _node.getNextSibling();
            }
            else {
                // With no child or next sibling, this climbs ancestors until one has a next
                // sibling; if none does, the cursor becomes null and stays null.
                Node nodeParent = _node.getParentNode();
                for ( ; nodeParent != null ; ) {
                    if ( nodeParent.getNextSibling() == null )
                        nodeParent = nodeParent.getParentNode();
                    else
                        break;
                }
    
                if ( nodeParent == null )
                    _node = null;
                else
                    _node = nodeParent.getNextSibling();
            }
        }

        return _node;
    }

    /**
     * 이전 노드
     * @return 
     */
    public Node previousNode()
    {
        if ( _node != null ) {
            if ( _node.getPreviousSibling() != null ) {
                _node = _node.getPreviousSibling();
                // The node before the current one is the previous sibling's deepest last
                // descendant.
                while ( _node.getLastChild() != null )
                    _node = _node.getLastChild();
            }
            else {
                // With no previous sibling the parent comes just before; at the root this yields
                // null.
                _node = _node.getParentNode();
            }
        }
        return _node;
    }

    /**
     * 현재 노드
     * @return 
     */
    public Node currentNode()
    {
        return _node;
    }

}
