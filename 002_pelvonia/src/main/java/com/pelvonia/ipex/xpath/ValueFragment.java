/*
 * Result-tree-fragment value holding a DOM node, which may be null. clone deep-copies the node,
 * bool is true only when a node is present, and number and string are derived from the node's
 * XPath value.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import org.w3c.dom.Node;

//
// class ValueFragment
//

public class ValueFragment extends Value
{
    ValueFragment(ValueCache vc, Node node)
    {
        super(vc);
        _node = node;
    }

    void init(Node node)
    {
        _node = node;
    }

    protected Object clone()
    {
        // The deep copy gives the clone a tree that is independent of the original.
        return getValueCache().getValueFragment(_node != null ? _node.cloneNode(true) : null);
    }

    public short type()
    {
        return Value.FRAGMENT;
    }

    public ValueBoolean bool()
    {
        return getValueCache().getValueBoolean(_node != null);
    }

    public ValueNumber number()
    {
        // The number is parsed from the string value. The temporary string is released in finally,
        // even if the conversion throws.
        ValueString vs = string();
        try
        {
            return vs.number();
        }
        finally
        {
            vs.release();
        }
    }

    public ValueString string()
    {
        // A null node gives ""; otherwise the node is cast to NodeImpl to read its XPath value.
        return getValueCache().getValueString(_node != null ? ((NodeImpl)_node).getXPathValue() : "");
    }

    public void release()
    {
        getValueCache().releaseValueFragment(this);
    }

    public Node fragment() { return _node; }

    private Node _node;
}
