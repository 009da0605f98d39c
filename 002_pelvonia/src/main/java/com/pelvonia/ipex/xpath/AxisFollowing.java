/*
 * Evaluates the following axis when bFollow is true and the preceding axis otherwise. Following
 * starts at the first next sibling of the context node or of its nearest ancestor that has one and
 * iterates forward; preceding iterates backward from the context node, skipping it and all its
 * ancestors. Without position-dependent predicates a single match is returned; otherwise step
 * matches are collected, or only the one at the predicate's filter index, and then filtered.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.NodeIterator;
import com.pelvonia.ipex.dom.NodeReverseIterator;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

class AxisFollowing extends Axis
{
	// true for the following axis, false for the preceding axis.
	private boolean _bFollow;

	public AxisFollowing(boolean bFollow)
	{
		_bFollow = bFollow;
	}

	public Value value(Context context, short nReturnType) throws XPathException
	{
		ValueNodeSet value = getValueCache().getValueNodeSet();
		try
		{
			int nIndex = getFilteredIndex();

			if(_bFollow == true)
			{
				Node parent = context.getNode();
				Node next = parent.getNextSibling();
				// Climbs until some ancestor has a next sibling; if none has one, next stays null.
				while(next == null)
				{
					parent = ((NodeImpl)parent).getXPathParentNode();
					if(parent == null)
					{
						break;
					}
					next = parent.getNextSibling();
				}

				if(isContextPositionRelatedPredicate(context) == false)
				{
switch(nReturnType)
{
	case 3:
	case 5:
	case 4:
	case 1:
		Node child = next;
		// Each listed return type returns the first node in forward order that passes step and
		// predicates.
		for(NodeIterator it = new NodeIterator((NodeImpl) child); it.currentNode() != null; it.nextNode())
		{
			Context c = new Context(it.currentNode(), 1, 0, context);
			try
			{
				if(!matchStep(c))
				{
					continue;
				}
	
				if(matchPredicate(c, false))
				{
					return getValueCache().getValueNodeSet(it.currentNode());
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

				int n = 0;
				for(NodeIterator it = new NodeIterator((NodeImpl) next); it.currentNode() != null; it.nextNode())
				{
					// With no filter index each step match is kept; with index k only the k-th
					// match is kept and the walk stops, so k 3 adds just the third matching node.
					if(nIndex == Integer.MAX_VALUE)
					{	
						if(matchStep(new Context(it.currentNode(), 1, 0, context)))
						{
							value.add(it.currentNode());
						}
					}
					else
					{
						if(matchStep(new Context(it.currentNode(), 1, 0, context)))
						{
							n++;
							if(n == nIndex)
							{
								value.add(it.currentNode());
								break;
							}
						}
					}
				}
			}
            else
            {    
            	// The context node and all its ancestors, which the preceding walk leaves out.
            	HashSet<Node> setParent = new HashSet<Node>();
            	NodeImpl parent;
            	for(parent = (NodeImpl) context.getNode();
            			parent != null; parent = (NodeImpl)parent.getXPathParentNode())
            	{
            		setParent.add(parent);
            	}

            	NodeReverseIterator it = new NodeReverseIterator((NodeImpl) context.getNode());
            	if(isContextPositionRelatedPredicate(context) == false)
            	{
switch(nReturnType)
{
	case 3:
		// Moves off the starting node before testing, since the iterator begins on the context
		// node.
		it.nextNode();
		for(; it.currentNode() != null; it.nextNode())
		{
			Context c = new Context(it.currentNode(), 1, 0, context);
			try
			{
				if(setParent.contains(it.currentNode()))
				{
					continue;
				}
				if(!matchStep(c))
				{
					continue;
				}
	
				if(matchPredicate(c, false))
				{
					return getValueCache().getValueNodeSet(it.currentNode());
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
		// Types 5, 4 and 1 collect preceding nodes nearest first, then test from the end of that
		// list, so the match farthest back in the document is returned.
		ArrayList<Node> v = new ArrayList<Node>(100);
		for(it.nextNode(); it.currentNode() != null; it.nextNode())
		{	
			if(setParent.contains(it.currentNode()))
			{
				continue;
			}
			v.add(it.currentNode());
		}
		for(int itV = v.size() - 1; itV >= 0; itV--)
		{
			Context c = new Context(v.get(itV), 1, 0, context);
			try
			{
				if(!matchStep(c))
				{
					continue;
				}
	
				if(matchPredicate(c, false))
				{
					return getValueCache().getValueNodeSet(v.get(itV));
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

            	int n = 0;
            	for(it.nextNode(); it.currentNode() != null; it.nextNode())
            	{
            		if(nIndex == Integer.MAX_VALUE)
            		{	
            			if(setParent.contains(it.currentNode()))
            			{
            				continue;
            			}
            			if(matchStep(new Context(it.currentNode(), 1, 0, context)))
            			{
            				value.add(it.currentNode());
            			}
            		}
            		else
            		{
            			if(setParent.contains(it.currentNode()))
            			{
            				continue;
            			}
            			if(matchStep(new Context(it.currentNode(), 1, 0, context)))
            			{
            				n++;
            				// Counting runs backward, so index 1 selects the nearest preceding
            				// step match.
            				if(n == nIndex)
            				{
            					value.add(it.currentNode());
            					break;
            				}
            			}
            		}
            	}
            }

			// Tells the predicate list whether the filter index was already applied while
			// collecting.
			Value filtered = filter(value, context, nIndex != Integer.MAX_VALUE);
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

	public int match(Context context) throws XPathException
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
		// Returning false keeps siblings out of the positional candidate counts in
		// Axis.matchPredicate.
		return false;
	}

}
