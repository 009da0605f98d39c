/*
 * Steps along one sibling chain, skipping siblings whose node type differs from the stored filter;
 * the constructor positions on the first match and nextNode moves to the next one, with null
 * marking the end.
 */
package com.pelvonia.ipex.dom;

import org.w3c.dom.Node;

public class NodeSiblingIterator {

	private NodeImpl _node;
	private int _type;

	public NodeSiblingIterator() {
		this(null, NodeImpl.type());
	}

	public NodeSiblingIterator(
		/*in*/ Node node)
	{
		this(node, NodeImpl.type());
	}

	// type 10000 matches any node type
	public NodeSiblingIterator(
		/*in*/ Node node,
		/*in*/ int type
	){

		_type = type;

		if (node == null || type == 10000) {
			_node = (NodeImpl) node;
		} else {
			while (node != null && node.getNodeType() != type) {
				node = (NodeImpl) node.getNextSibling();
			}
			_node = (NodeImpl) node;
		}

	}

	public NodeSiblingIterator(
		/*in*/ NodeSiblingIterator it)
	{
		_node = it._node;
		_type = it._type;
	}
	
	public Node nextNode() {

		NodeImpl node = _node;

		// The do-while always moves at least one sibling, so the current node must be non-null
		// before this is called.
		do {
			node = (NodeImpl) node.getNextSibling();
		} while (node != null && _type != 10000 &&
				node.getNodeType() != _type);
		_node = node;
		return node;
	}

	public Node currentNode()
	{
		return _node;
	}

	public boolean equals(Object obj)
	{
		return _node == ((NodeSiblingIterator) obj)._node;
	}
}
