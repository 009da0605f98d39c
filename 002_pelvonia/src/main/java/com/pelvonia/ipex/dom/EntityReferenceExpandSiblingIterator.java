/*
 * Walks the siblings of a node as if each entity reference node were replaced by its children. A
 * stack holds the references entered so far. When a run of children ends, the walk continues after
 * the innermost reference that still has a next sibling. Empty references are skipped, so
 * currentNode is never an entity reference, and it becomes null once the walk is finished.
 */
package com.pelvonia.ipex.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;

class EntityReferenceExpandSiblingIterator
{
    private NodeImpl _node;
    private ArrayList<NodeImpl> _stackER;

    public EntityReferenceExpandSiblingIterator()
    {
        // Starting from null leaves currentNode null, and nextNode must not be called in that
        // state.
        this(null);
    }

    public EntityReferenceExpandSiblingIterator(Node node)
    {
        _node = (NodeImpl) node;
        _stackER = new ArrayList<NodeImpl>();

        // Descends into the first child of each reference or moves past an empty one. For example,
        // starting at an empty last child of a reference that is followed by B, the loop pops that
        // reference and stops at B.
        while (_node != null && _node.getNodeType() == Node.ENTITY_REFERENCE_NODE)
        {
            NodeImpl child = (NodeImpl) _node.getFirstChild();

            if (child != null)
            {
                _stackER.add(_node);
                _node = child;
            }
            else
            {
                child = (NodeImpl) _node.getNextSibling();
                if (child != null)
                    _node = child;
                else
                {
                    while (child == null && !_stackER.isEmpty())
                    {
                        child = (NodeImpl) _stackER.get(_stackER.size() - 1).getNextSibling();
                        _stackER.remove(_stackER.size() - 1);
                    }
                    _node = child;
                }
            }
        }
    }

    public Node nextNode()
    {
        // Call only while currentNode is non-null; a null return means the walk has ended.
        NodeImpl node = (NodeImpl) _node.getNextSibling();

        if (node != null)
        {
            _node = node;

            while (_node != null && _node.getNodeType() == Node.ENTITY_REFERENCE_NODE)
            {
                NodeImpl child = (NodeImpl) _node.getFirstChild();

                if (child != null)
                {
                    _stackER.add(_node);
                    _node = child;
                }
                else
                {
                    child = (NodeImpl) _node.getNextSibling();
                    if (child != null)
                        _node = child;
                    else
                    {
                        while (child == null && !_stackER.isEmpty())
                        {
                            child = (NodeImpl) _stackER.get(_stackER.size() - 1).getNextSibling();
                            _stackER.remove(_stackER.size() - 1);
                        }
                        _node = child;
                    }
                }
            }
        }
        else
        {
            // With no sibling left at this level, references are popped until one has a next
            // sibling, then further references are entered or skipped. For example, siblings A,
            // &r; (holding x and y), B are visited as A, x, y, B.
            while (node == null && !_stackER.isEmpty())
            {
                node = (NodeImpl) _stackER.get(_stackER.size() - 1).getNextSibling();
                _stackER.remove(_stackER.size() - 1);

                while (node != null && node.getNodeType() == Node.ENTITY_REFERENCE_NODE)
                {
                    NodeImpl child = (NodeImpl) node.getFirstChild();
                    if (child != null)
                    {
                        _stackER.add(node);
                        node = child;
                    }
                    else
                        node = (NodeImpl) node.getNextSibling();
                }
            }
            _node = node;
        }
        return _node;
    }

    public Node currentNode()
    {
        return _node;
    }

    public boolean equals(Object obj)
    {
        // Two iterators are equal when they stand on the same node object; obj must be an iterator
        // of this class.
        return _node == ((EntityReferenceExpandSiblingIterator) obj)._node;
    }
}
