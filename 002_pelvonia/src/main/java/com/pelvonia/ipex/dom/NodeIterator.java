/*
 * Walks a NodeImpl tree in document order (pre-order), keeping only the current node as state;
 * nextNode steps forward, previousNode steps backward, and once either returns null every later
 * call returns null too.
 */
package com.pelvonia.ipex.dom;

import org.w3c.dom.Node;

public class NodeIterator {

	private NodeImpl _node;

	public NodeIterator(
		/*in*/ Node node)
	{
		_node = (NodeImpl) node;
	}

	public NodeIterator(
		/*in*/ NodeIterator it)
	{
		_node = it._node;
	}
	
	public NodeIterator() {
		this((NodeImpl) null);
	}

	public Node nextNode() {

		if (_node != null) {
			// Children come first, then the next sibling, then the next sibling of the nearest
			// ancestor that has one; e.g. in A(B(C),D), from C it climbs to B and lands on D.
			if (_node.getChildCount() > 0)
			{
				_node = (NodeImpl) _node.getFirstChild();
			}
			else if (_node.getNextSibling() != null)
			{
				_node = (NodeImpl) _node.getNextSibling();
			}
			else
			{
				NodeImpl nodeParent = (NodeImpl) _node.getParentNode();
				while (nodeParent != null && nodeParent.getNextSibling() == null) {
					nodeParent = (NodeImpl) nodeParent.getParentNode();
				}

				if (nodeParent == null) {
					_node = null;
				} else {
					_node = (NodeImpl) nodeParent.getNextSibling();
				}
			}
		}
		
		return _node;
	}

	public Node previousNode() {
		if (_node != null)
		{
			if (_node.getPreviousSibling() != null) {
				_node = (NodeImpl) _node.getPreviousSibling();
				while(_node.getLastChild() != null) {
					_node = (NodeImpl) _node.getLastChild();
				}
			} else {
				_node = (NodeImpl) _node.getParentNode();
			}
		}
		return _node;
	}

	public boolean equals(
		/*in*/ Object obj) {
		return _node == ((NodeIterator) obj)._node;		
	}
	
	public Node currentNode()
	{
		return _node;
	}
}
