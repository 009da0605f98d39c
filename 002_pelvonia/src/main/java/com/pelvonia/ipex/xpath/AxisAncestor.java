/*
 * Evaluates the ancestor axis by walking getXPathParentNode links upward, including the context
 * node only when asked. If the predicates do not depend on context position, return types 3, 5, 4
 * and 1 return a single node; otherwise every step-matching ancestor is collected nearest first
 * and passed through the predicates.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

import org.w3c.dom.Node;

class AxisAncestor extends Axis
{
	private boolean _bIncludeSelf;

	public AxisAncestor()
	{
		this(false);
	}
	
	public AxisAncestor(boolean bIncludeSelf)
	{
		_bIncludeSelf = bIncludeSelf;
	}

	public Value value(Context context, short nReturnType) throws XPathException
	{
		NodeImpl node = (NodeImpl) context.getNode();
		if(_bIncludeSelf == false)
		{
			node = (NodeImpl)node.getXPathParentNode();
		}

		if(isContextPositionRelatedPredicate(context) == false)
		{
switch(nReturnType)
{
	// Type 3 returns the nearest ancestor that passes both step and predicates.
	case 3:
		for(; node != null; node = (NodeImpl)node.getXPathParentNode())
		{
			Context c = new Context(node, 1, 0, context);
			try
			{
				if(!matchStep(c))
				{
					continue;
				}
	
				if(matchPredicate(c, false))
				{
					return getValueCache().getValueNodeSet((Node)node);
				}
			}
			finally
			{
				c.release();
			}
		}
		return getValueCache().getValueNodeSet();
	case 5:
	case 4:
	case 1:
		ArrayList<Node> v = new ArrayList<Node>(10);
		for(; node != null; node = (NodeImpl)node.getXPathParentNode())
		{
			v.add((Node)node);
		}
		// Types 5, 4 and 1 scan the chain from its top down, so for node, parent p and root r the
		// root is tested first and the match farthest up wins.
		for(int it = v.size() - 1; it >= 0; it--)
		{
			Context c = new Context(v.get(it), 1, 0, context);
			try
			{
				if(!matchStep(c))
				{
					continue;
				}
	
				if(matchPredicate(c, false))
				{
					return getValueCache().getValueNodeSet(v.get(it));
				}
			}
			finally
			{
				c.release();
			}
		}
		return getValueCache().getValueNodeSet();
}
		}

		// Other return types and position-dependent predicates take this path.
		ValueNodeSet value = getValueCache().getValueNodeSet();
		try
		{
			for(; node != null; node = (NodeImpl)node.getXPathParentNode())
			{	
				if(matchStep(new Context(node, 1, 0, context)))
				{
					value.add((Node)node);
				}
			}

			ValueNodeSet filtered = filter(value, context, false);
			if(value != filtered)
			{
				value.release();
			}
			value = null;
			return filtered;
		}
		finally
		{
			if(value != null)
			{
				value.release();
			}
		}
	}

	public int match(Context context)throws XPathException
	{
		return 0;
	}

	public int getFilterIndex()
	{
		return Integer.MAX_VALUE;
	}

	public short getResultType(Context context)
	{
		return 1;
	}

	public boolean isOrdered(Context context)
	{
		return false;
	}

	protected boolean matchAxis(Node node)
	{
		// Returning false keeps every sibling out of the candidate counts built in
		// Axis.matchPredicate.
		return false;
	}

}
