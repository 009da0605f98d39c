/*
 * Evaluates and matches location steps: an optional Step produces or tests nodes, and an optional
 * PredicateList filters node sets or decides whether one node matches. value() runs the step and
 * filters a node-set result, while match() tests the step and then the predicates against the
 * context node. Position-dependent predicates are checked by rebuilding the node's sibling list,
 * narrowed by the matchAxis() hook and the step test, so the node's position and the list size are
 * known.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.Namespace;
import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Base class of the XPath axes: an optional node test step plus an optional predicate list.
 */
abstract class Axis extends Base
{
	private Step _step;
	
	/**
	 * Null means no predicates; addPredicate creates the list on first use.
	 */
	private PredicateList _predicateList;
	
	public Axis()
	{
		this(null);
	}
	
	public Axis(Step step)
	{
		_step = step;
		_predicateList = null;
	}

	public void setTest(Step step)
	{
		_step = step;
	}

	public void setPredicateList(PredicateList predicateList)
	{
		_predicateList = predicateList;
	}

	public void addPredicate(Predicate predicate)
	{
		if(_predicateList == null)
		{
			_predicateList = new PredicateList(predicate);
		}
		else
		{
			_predicateList.add(predicate);
		}
	}

	public Value value(Context context, short nReturnType) throws XPathException
	{
		if(_step != null)
		{
			Value value = _step.value(context);
			try
			{
				if(value == null)
				{
					return null;
				}

				// A type 1 result, cast to a node set, goes through the predicates; if filtering
				// returns a different set the unfiltered one is released, and a null from
				// filtering yields null.
				if(value.type() == 1)
				{
					Value filtered = filter((ValueNodeSet) value, context, false);
					if(value != filtered)
					{
						value.release();
					}
					value = filtered;
					if(value == null)
					{
						return null;
					}
				}
				else if(_predicateList != null)
				{
					// Predicates on a step result that is not a node set are rejected with
					// exception code 1.
					XPathException e = new XPathException((short) 1);
					throw e;
				}
				Value valueRet = value;
				value = null;
				return valueRet;
			}
			finally
			{
				if(value != null)
				{
					value.release();
				}
			}
		}
		else
		{
			// Without a step the result is the cache's node set obtained with no node argument.
			return getValueCache().getValueNodeSet();
		}
	}

	public int match(Context context) throws XPathException
	{
		if(_step != null)
		{
			if(_step.match(context) == false)
			{
				return 0;
			}
		}

		// Returns 1 only when the step, if present, and the predicates both accept the context
		// node; predicates are checked positionally only if they depend on context position.
		return matchPredicate(context, isContextPositionRelatedPredicate(context)) ? 1 : 0;
	}

	public Node selectNode(Context context, Node nodePrevious)
	{
		return null;
	}

	public int getFilterIndex()
	{
		return _step.getFilterIndex();
	}

	public short getResultType(Context context)
	{
		return _step.getResultType(context);
	}

	public boolean isContextPositionRelated(Context context)
	{
		return false;
	}

	public abstract boolean isOrdered(Context context);

	public double getPriority()
	{
		// Any predicate gives 0.5 whatever the step; otherwise the step decides, and with neither
		// it is also 0.5.
		if(_predicateList != null)
		{
			return 0.5;
		}
		else if(_step != null)
		{
			return _step.getPriority();
		}
		else
		{
			return 0.5;
		}
	}

	public short getMatchNodeType()
	{
		return (_step != null ? _step.getMatchNodeType() : (short)10000);
	}

	public Name getMatchName()
	{
		return _step != null ? _step.getMatchName() : new Name(null, null);
	}

	protected ValueNodeSet filter(ValueNodeSet value, Context context, boolean bIndexFiltered)
		throws XPathException
	{
		// With no predicates the same set object comes back, so callers compare by identity and
		// release the input only when a different set is returned.
		return _predicateList == null ? value : _predicateList.filter(value, context, bIndexFiltered);
	}

	protected int getFilteredIndex()
	{
		return (_predicateList != null ? _predicateList.getFilterIndex() : Integer.MAX_VALUE);
	}

	protected boolean matchStep(Context context)
	{
		return _step != null ? _step.match(context) : true;
	}

	protected boolean isContextPositionRelatedStep(Context context)
	{
		return _step != null ? _step.isContextPositionRelated(context) : false;
	}

	protected boolean matchPredicate(Context context, boolean bContextPositionRelated)
		throws XPathException
	{
		if(_predicateList == null)
		{
			return true;
		}
		Node node = context.getNode();
		if(bContextPositionRelated)
		{
			// A direct count is used only when the list holds exactly one predicate that reports a
			// filter index.
			int nIndex = Integer.MAX_VALUE;
			if(_predicateList.size() == 1)
			{
				nIndex = _predicateList.getFilterIndex();
			}
			if(nIndex != Integer.MAX_VALUE)
			{
				// Single index predicate: the node matches only if it is the nIndex-th matching sibling.
				int nMatch = 0;
				Namespace pNS;
				// For an attribute (DOM type 2) the candidates are the owner element's attributes
				// in order; an attribute flagged as a namespace skips the loop and does not match.
				if(node.getNodeType() == 2)
				{
					if(!((AttrImpl) node).isNamespace())
					{
						ElementImpl elem = (ElementImpl) ((Attr) node).getOwnerElement();
						for(int n = 0; n < elem.getAttributeCount(); n++)
						{
							Attr attr = elem.getAttributeNode(n);
							if(this.matchAxis(attr) && matchStep(new Context(attr, 1, 0, context)))
							{
								nMatch++;
								// With nIndex 2 and attributes a (passes), b (fails), c (passes),
								// reaching c makes nMatch 2, so only c matches; the node is
								// rejected as soon as it is met before the count reaches nIndex.
								if(nMatch == nIndex)
								{
									if(attr == node)
									{
										return true;
									}
									return false;
								}
								else
								{
									if(attr == node)
									{
										return false;
									}
								}
							}
						}
					}
				}
				else if(node.getNodeType() == 10007)
				{
					// Node type 10007 is counted among the owner element's namespace nodes instead
					// of its attributes.
					ElementImpl elem = (ElementImpl) ((Attr) node).getOwnerElement();
					for(int n = 0; n < elem.getNamespaceCount(); n++)
					{
						pNS = elem.getNamespaceNode(n);
						if(this.matchAxis(pNS) && matchStep(new Context(pNS, 1, 0, context)))
						{
							nMatch++;
							if(nMatch == nIndex)
							{
								if(pNS == node)
								{
									return true;
								}
								return false;
							}
							else
							{
								if(pNS == node)
								{
									return false;
								}
							}
						}
					}
				}
				else
				{
					Node parent = node.getParentNode();
					if(parent == null)
					{
						// A parentless node is its own only candidate, so it matches just when the
						// index is 1.
						return (nIndex == 1);
					}
					for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
					{
						if(this.matchAxis(child) && matchStep(new Context(child, 1, 0, context)))
						{
							nMatch++;
							if(nMatch == nIndex)
							{
								if(child == node)
								{
									return true;
								}
								return false;
							}
							else
							{
								if(child == node)
								{
									return false;
								}
							}
						}
					}
				}
				return false;
			}
			else
			{
				// General case: vecRefs gathers, in order, the node itself (added untested) plus
				// each sibling that passes matchAxis and the step, and nRef records the node's
				// index.
				ArrayList<Node> vecRefs = new ArrayList<Node>();
				int nRef = 0;
				Namespace pNS;
				if(node.getNodeType() == 2)
				{
					if(!((AttrImpl) node).isNamespace())
					{
						ElementImpl elem = (ElementImpl) ((Attr) node).getOwnerElement();
						vecRefs.ensureCapacity(elem.getAttributeCount());
						for(int n = 0; n < elem.getAttributeCount(); n++)
						{
							Attr attr = elem.getAttributeNode(n);
							if(attr == node)
							{
								nRef = vecRefs.size();
								vecRefs.add(attr);
							}
							else if(this.matchAxis(attr)
								&& matchStep(new Context(attr, 1, 0, context)))
							{
								vecRefs.add(attr);
							}
						}
					}
				}
				else if(node.getNodeType() == 10007)
				{
					ElementImpl elem = (ElementImpl) ((Attr) node).getOwnerElement();
					vecRefs.ensureCapacity(elem.getNamespaceCount());
					for(int n = 0; n < elem.getNamespaceCount(); n++)
					{
						pNS = elem.getNamespaceNode(n);
						if(pNS == node)
						{
							nRef = vecRefs.size();
							vecRefs.add(pNS);
						}
						else if(this.matchAxis(pNS) && matchStep(new Context(pNS, 1, 0, context)))
						{
							vecRefs.add(pNS);
						}
					}
				}
				else
				{
					NodeImpl parent = (NodeImpl) node.getParentNode();
					if(parent != null)
					{
						vecRefs.ensureCapacity(parent.getChildCount());
						for(Node child = parent.getFirstChild(); child != null; child = child
							.getNextSibling())
						{
							if(child == node)
							{
								nRef = vecRefs.size();
								vecRefs.add(child);
							}
							else if(this.matchAxis(child)
								&& matchStep(new Context(child, 1, 0, context)))
							{
								vecRefs.add(child);
							}
						}
					}
					else
					{
						nRef = 0;
						vecRefs.add(node);
					}
				}
				// Siblings x (passes), the node, y (fails), z (passes) give vecRefs [x, node, z],
				// nRef 1 and a context built with size 3; that context is released after the
				// match.
				Context c = new Context(node, vecRefs.size(), nRef, context);
				try
				{
					return _predicateList.match(vecRefs, nRef, c);
				}
				finally
				{
					c.release();
				}
			}
		}

		// Without positional predicates the node is tested alone in a one-node context.
		Context c = new Context(node, 1, 0, context);
		
		return _predicateList.match(node,c);
	}

	protected boolean isContextPositionRelatedPredicate(Context context)
	{
		return _predicateList != null ? _predicateList.isContextPositionRelated(context) : false;
	}

	/**
	 * Hook that decides which siblings count as candidates; the base accepts every node.
	 */
	protected boolean matchAxis(Node node)
	{
		return true;
	}

}
