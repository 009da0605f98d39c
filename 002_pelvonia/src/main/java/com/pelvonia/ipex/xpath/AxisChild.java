package com.pelvonia.ipex.xpath;

import org.w3c.dom.Node;

/**
 * A direct subclass of an axis for the child axis.
**/
class AxisChild extends Axis
{
	/**
	 * Constructs a child axis with no node test.
	**/
	public AxisChild()
	{
		this(null);
	}

	/**
	 * Constructs a child axis with no predicates.
	**/
	public AxisChild(Step step)
	{
		// Inherited initialization
		super(step);
	}

	/**
	 * Computes the value of this axis based on the context.
	**/
	public Value value(Context context, short type) throws XPathException
	{
		// The predicates are not dependent on position, so we can just take the first one...
		if (!isContextPositionRelatedPredicate(context) &&
			(type == 3 ||
			 type == 5 ||
			 type == 4 ||
			 type == 1))
		{
			for(Node node = context.getNode().getFirstChild(); node != null; node = node.getNextSibling())
			{
				Context c = new Context(node, 1, 0, context);
				try
				{
					// Match the node test and the predicates
					if (matchStep(c) && matchPredicate(c, false)) return getValueCache().getValueNodeSet(node);
				} finally
				{
					c.release();
				}
			}
			return getValueCache().getValueNodeSet();
		}

		// Select all the children of the current node 
		ValueNodeSet value = getValueCache().getValueNodeSet();
		try
		{
			// When the predicates reduce to an index, collection stops at the nIndex-th child
			// passing the node test, and filter is told the set is already index-filtered. With
			// [3] and five matching children, only the third is collected.
			int nIndex = getFilteredIndex();
			int n = 0;
			for(Node node = context.getNode().getFirstChild(); node != null; node = node.getNextSibling())
			{
				if (nIndex == Integer.MAX_VALUE)
				{
					// Match the node test
					if (matchStep(new Context(node, 1, 0, context))) value.add(node);
				} else if (matchStep(new Context(node, 1, 0, context)) && ++n == nIndex)
				{
					value.add(node);
					break;
				}
			}

			// Apply predicates
			Value p = filter(value, context, nIndex != Integer.MAX_VALUE);
			// Release the unfiltered set only if filter returned another; clearing value keeps the
			// result past finally.
			if (value != p) value.release();
			value = null;
			return p;
		} finally
		{
			if (value != null) value.release();
		}
	}

	/**
	 * Computes if the current node test matches context node.
	**/
	public int match(Context context) throws XPathException
	{
		// Check that we match the axis
		if (!matchAxis(context.getNode())) return 0;

		// Inherited match
		return super.match(context);
	}

	/**
	 * Selects the next node for this axis
	**/
	public Node selectNode(Context context, Node nodePrevious)
	{
		// Go through all the next siblings of the previous node
		Node nodeRef = context.getNode();
		// The first call starts at the first child; later calls resume at the sibling after
		// nodePrevious, which must be a child of the context node.
		Node node = (nodePrevious != null) ? nodePrevious.getNextSibling() : nodeRef.getFirstChild();
		while(node != null)
		{
			// Match the node test and the predicates
			Context c = new Context(node, 1, 0, context);
			try
			{
				if (matchStep(c) && matchPredicate(c, false)) return node;
			} finally
			{
				c.release();
			}

			node = node.getNextSibling();
		}

		return null;
	}

	public int getFilterIndex() {return Integer.MAX_VALUE;}

	/**
	 * Computes the return type of an XPath expression.
	**/
	public short getResultType(Context context) {return 1;}

	/**
	 * Determines whether the resulting nodes of an expression are ordered
	 * in the contextual order.
	**/
	public boolean isOrdered(Context context)
	{
		// If the predicate is index based then it is in contextual order
		return !isContextPositionRelatedPredicate(context);
	}

	/**
	 * Returns true if an item matches this axis: elements, text, processing
	 * instructions and comments.
	**/
	protected boolean matchAxis(Node node)
	{
		// Attributes, the document and namespace nodes are not on the child axis.
		return node.getNodeType() == Node.ELEMENT_NODE ||
			   node.getNodeType() == Node.TEXT_NODE ||
			   node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ||
			   node.getNodeType() == Node.COMMENT_NODE;
	}
}
