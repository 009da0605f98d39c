package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.ElementImpl;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * A direct subclass of an axis for the attribute axis.
**/
class AxisAttribute extends Axis
{
	/**
	 * Constructs an attribute axis with no node test.
	**/
	public AxisAttribute()
	{
		this(null);
	}

	/**
	 * Constructs an attribute axis with no predicates.
	**/
	public AxisAttribute(Step step)
	{
		// Inherited initialization
		super(step);
	}

	/**
	 * Computes the value of this axis based on the context.
	**/
	public Value value(Context context, short type)	throws XPathException
	{
		// Select all the attributes of the current node 
		ValueNodeSet value = getValueCache().getValueNodeSet();
		try
		{
			// Non-element context nodes yield an empty node set.
			if (context.getNode().getNodeType() == Node.ELEMENT_NODE)
			{
				// Go through the attributes
				ElementImpl elem = (ElementImpl)context.getNode();

				// The predicates are not dependent on position, so we can just take the first one...
				if (!isContextPositionRelatedPredicate(context) &&
					(type == 3 ||
					 type == 5 ||
					 type == 4 ||
					 type == 1))
				{
					for(int n = 0; n < elem.getAttributeCount(); n++)
					{
						// Get the attribute
						Attr attr = elem.getAttributeNode(n);

						Context c = new Context(attr, 1, 0, context);
						try
						{
							// Match the node test and the predicates
							if (matchStep(c) && matchPredicate(c, false)) return getValueCache().getValueNodeSet(attr);
						} finally
						{
							c.release();
						}
					}
					// No attribute matched, so an empty node set is returned.
					return getValueCache().getValueNodeSet();
				}
				else
				{
					for(int n = 0; n < elem.getAttributeCount(); n++)
					{
						// Get the attribute
						Attr attr = elem.getAttributeNode(n);

						// Match the node test
						if (matchStep(new Context(attr, 1, 0, context))) value.add(attr);
					}

					// Apply predicates
					ValueNodeSet p = filter(value, context, false);
					// Release the unfiltered set only if filter produced a different one; value
					// then holds the result.
					if (value != p) value.release();
					value = p;
				}
			}

			// value is cleared so the finally block does not release the returned set.
			Value valueRet = value;
			value = null;
			return valueRet;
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
		Node nodeRef = context.getNode();
		if (nodeRef.getNodeType() == Node.ELEMENT_NODE)
		{
			// Go through the attributes
			ElementImpl elem = (ElementImpl)nodeRef;
			int nAttrCount = elem.getAttributeCount();
			int n = 0;

			// Find the previous node
			if (nodePrevious != null)
			{
				for(n = 0; n < nAttrCount; n++)
				{
					if (elem.getAttributeNode(n) == nodePrevious) break;
				}
				n++;
			}		
			for(; n < nAttrCount; n++)
			{
				Attr attr = elem.getAttributeNode(n);

				Context c = new Context(attr, 1, 0, context);
				try
				{
					// Match the node test and the predicates
					if (matchStep(c) && matchPredicate(c, false)) return attr;
				} finally
				{
					c.release();
				}
			}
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
	 * Computes the type of node this expression will match.
	**/
	public short getMatchNodeType() {return Node.ATTRIBUTE_NODE;}

	/**
	 * Returns true if an item matches this axis: attributes that are not
	 * namespace declarations.
	**/
	protected boolean matchAxis(Node node) {return node.getNodeType() == Node.ATTRIBUTE_NODE && !((AttrImpl)node).isNamespace();}
}
