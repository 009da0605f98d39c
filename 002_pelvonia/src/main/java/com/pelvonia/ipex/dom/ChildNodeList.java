package com.pelvonia.ipex.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Live view: length and items are read from the node on each call, so later child changes show at
 * once. A null node gives an empty list.
 */
class ChildNodeList implements NodeList {
	private NodeImpl _node;

	public ChildNodeList(Node node) {
		_node = (NodeImpl)node;
    }

	/**
	 * The number of nodes in the list. The range of valid child node indices
	 * is 0 to <code>length-1</code> inclusive.
	 */
	@Override
	public int getLength() { return (_node != null) ? _node.getChildCount() : 0; }

	/**
	 * Returns the indexth item in the collection. If index is greater than
	 * or equal to the number of nodes in the list, this returns
	 * <code>null</code>.
	 */
	@Override
	public Node item(int nIndex) {
		// Negative and out-of-range indices return null instead of throwing.
		if (nIndex >= getLength() || nIndex < 0)
			return null;
		return _node.getChild(nIndex);
	}
}
