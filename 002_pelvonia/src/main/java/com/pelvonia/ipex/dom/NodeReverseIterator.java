/*
 * Traverses like the forward iterator with the directions swapped: nextNode steps backward through
 * document order and previousNode steps forward, so a reverse walk calls nextNode repeatedly until
 * it returns null.
 */
package com.pelvonia.ipex.dom;

import org.w3c.dom.Node;

public class NodeReverseIterator {

	private NodeImpl _node;

	public NodeReverseIterator(
		/*in*/ Node node)
	{
		_node = (NodeImpl) node;
	}

	public NodeReverseIterator(
		/*in*/ NodeReverseIterator it)
	{
		_node = it._node;
	}
	
	public NodeReverseIterator() {
		this((NodeImpl) null);
	}

	public Node previousNode() {

		if (_node != null)
		{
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

				if (nodeParent == null)
				{
					_node = null;
				}
				else
				{
					_node = (NodeImpl)nodeParent.getNextSibling();
				}
			}
		}
		
		return _node;
	}

	public Node nextNode() {
		if (_node != null)
		{
			if (_node.getPreviousSibling() != null) {
				_node = (NodeImpl) _node.getPreviousSibling();
				// The node just before the current one is the deepest last descendant of its
				// preceding sibling; e.g. in A(B(C),D), from D this yields C, and from C the
				// parent B.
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
		return _node == ((NodeReverseIterator) obj)._node;		
	}
	
	public Node currentNode()
	{
		return _node;
	}
}
