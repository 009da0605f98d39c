/*
 * Walks up a node's XPath parent chain, keeping only nodes whose type matches a stored type; type
 * 10000 disables that filter. Construction positions on the first match, nextNode advances,
 * currentNode reports the position.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import org.w3c.dom.Node;

class XPathNodeParentIterator
{
	private Node _node;
	private short _type;

	public XPathNodeParentIterator ()
	{
		this (null, NodeImpl.type ());
	}

	public XPathNodeParentIterator (Node node)
	{
		this (node, NodeImpl.type ());
	}

	public XPathNodeParentIterator (Node node, short type)
	{
		_node = node;
		_type = type;
		// The starting node itself may match; if nothing matches, the position becomes null.
		if (node != null && type != 10000)
			for ( ; node != null;
					node = ((NodeImpl)node).getXPathParentNode ()) {
				if (node.getNodeType () == type)
					break;
			}
		_node = node;
	}

	public XPathNodeParentIterator (XPathNodeParentIterator iter)
	{
		_node = iter._node;
		_type = iter._type;
	}

	public Node nextNode ()
	{
		Node node = _node;
		// The do-while always moves at least one step, so nextNode never returns the current node
		// again.
		do {
			node = ((NodeImpl)node).getXPathParentNode ();
		} while (node != null && _type != 10000 &&
				node.getNodeType () != _type);
		_node = node;
		return _node;
	}

	public boolean equals (Object obj)
	{
		return _node == ((XPathNodeParentIterator)obj)._node;
	}

	public Node currentNode ()
	{
		return _node;
	}
}
