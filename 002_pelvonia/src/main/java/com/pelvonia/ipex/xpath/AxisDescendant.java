package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.NodeIterator;

import org.w3c.dom.Node;

/**
 * Descendant axis, or descendant-or-self when _bIncludeSelf is true.
 */
class AxisDescendant extends Axis {

	private boolean _bIncludeSelf;

	public AxisDescendant(boolean bIncludeSelf) {

		_bIncludeSelf = bIncludeSelf;
	}

	public Value value(Context context, short type) throws XPathException {

		// Select the descendants of the current node in document order
		ValueNodeSet value = getValueCache().getValueNodeSet();
		try {

			// Check if there is anything to traverse
			if (_bIncludeSelf || context.getNode().getFirstChild() != null) {

				int nIndex = getFilteredIndex();

				// Traverse the tree in depth-first traversal
				Node nodeNext = getNextNode(context.getNode());
	
				// The predicates are not dependent on position, so we can just take the first one...
				if (!isContextPositionRelatedPredicate(context) &&
					(type == 3 ||
					 type == 5 ||
					 type == 4 ||
					 type == 1)) {

					// The walk starts at the context node itself for descendant-or-self, else at
					// its first child.
					NodeIterator it = new NodeIterator((NodeImpl)(_bIncludeSelf ? context.getNode() : context.getNode().getFirstChild()));
			
					while(it.currentNode() != nodeNext) {
						Context c = new Context(it.currentNode(), 1, 0, context);
						try {
							if (matchStep(c) && matchPredicate(c, false)) return getValueCache().getValueNodeSet(it.currentNode());
						} finally {
							c.release();
						}

						// Proceed to the following node
						it.nextNode();
					}
					return getValueCache().getValueNodeSet();
				} else {
					int n = 0;
					NodeIterator it = new NodeIterator((NodeImpl)(_bIncludeSelf ? context.getNode() : context.getNode().getFirstChild()));
			
					while(it.currentNode() != nodeNext) {
						// Without an index every node passing the node test is kept; with one,
						// collection stops at the nIndex-th match, and filter is told so.
						if (nIndex == Integer.MAX_VALUE) {

							// Check everything and cache it
							if (matchStep(new Context(it.currentNode(), 1, 0, context))) value.add(it.currentNode());
						} else if (matchStep(new Context(it.currentNode(), 1, 0, context)) && ++n == nIndex) {

							value.add(it.currentNode());
							break;
						}

						// Proceed to the following node
						it.nextNode();
					}
		
					// The value itself is in document order, now we need to apply the predicates
					ValueNodeSet p = filter(value, context, nIndex != Integer.MAX_VALUE);
					if (value != p) value.release();
					value = p;
				}
			}

			// Convert the value
			Value valueRet = value;
			value = null;
			return valueRet;
		} finally {
			if (value != null) value.release();
		}
	}

	/**
	 * Returns 3 for any context, without testing the step or predicates.
	 */
	public int match(Context context) throws XPathException {

		// We can potentially match any node
		return 3;
	}

	public Node selectNode(Context context, Node nodePrevious) {

		// Traverse the tree in depth-first traversal
		Node nodeRef = context.getNode();
		Node node = nodePrevious;
		// The first call starts at self or the first child; later calls restart at nodePrevious
		// and step past it.
		if (node == null) node = _bIncludeSelf ? nodeRef : nodeRef.getFirstChild();
		if (node == null) return null;

		// Start from the previous node
		NodeIterator it = new NodeIterator((NodeImpl)node);

		// Proceed to the following node
		if (nodePrevious != null) it.nextNode();

		// Check every node
		while(it.currentNode() != getNextNode(nodeRef)) {

			// Match the node test and the predicates
			Context c = new Context(it.currentNode(), 1, 0, context);
			try {
				if (matchStep(c) && matchPredicate(c, false)) return it.currentNode();
			} finally {
				c.release();
			}

			// Proceed to the following node
			it.nextNode();
		}
		return null;
	}

	public int getFilterIndex() {return Integer.MAX_VALUE;}

	public short getResultType(Context context) {return 1;}

	public boolean isOrdered(Context context) {return !isContextPositionRelatedPredicate(context);}

	protected boolean matchAxis(Node node) {return true;}

	private Node getNextNode(Node node) {

		// Find the next node in depth first traversal
		Node nodeNext = null;
		Node nodeParent;
		// Climbs from the node until one has a next sibling; the last child of a last child yields
		// its grandparent's next sibling. Null if no ancestor has one.
		for (nodeParent = node; nodeParent != null && nodeParent.getNextSibling() == null; nodeParent = ((NodeImpl)nodeParent).getXPathParentNode());
		if (nodeParent != null) nodeNext = nodeParent.getNextSibling();
		return nodeNext;

	}
}
