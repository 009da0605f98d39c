package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Predicates.
 */

class PredicateList extends Base
{
	/**
	 * Predicates run in the order they were added, each on the previous one's result. The
	 * constructor always adds one, so index 0 exists.
	 */
	private ArrayList<Predicate> _vecPredicate = new ArrayList<Predicate>();
	
	//==================================================
	/**
	 * Constructor.
	 */
	
	public PredicateList(Predicate predicate)
	{
		_vecPredicate.add(predicate);
	}

	/**
	 * Add predicate to predicate list.
	 * @param predicate child.
	 */

	public void add(Predicate predicate)
	{
		_vecPredicate.add(predicate);
	}
	
	/**
	 * Return size.
	 * @return size.
	 */
	public int size()
	{
		return _vecPredicate.size();
	}

	/**
	 * Apply predicate list to given node set.
	 * @param value node set value.
	 * @param context context.
	 * @param bIndexFiltered already index filtered or not.
	 * @return result node set value.
	 */

	public ValueNodeSet filter(ValueNodeSet value, Context context, boolean bIndexFiltered) throws XPathException
	{
		// Holds the intermediate set this method owns. It is released when replaced, or in
		// finally, unless it is returned to the caller.
		ValueNodeSet valueNodeSet = null;
		if(_vecPredicate.isEmpty())
		{
			return value;
		}
		try
		{
			int i = 0;
			// When the caller has already applied the first predicate's index filter, that
			// predicate is skipped. With one predicate, no predicate runs and the input comes back
			// unchanged.
			if(bIndexFiltered)
			{
				i++;
			}
			for(; i < _vecPredicate.size(); i++)
			{
				// The first pass filters the caller's set and later passes filter the previous
				// result. The caller's set is never released here.
				ValueNodeSet filtered = _vecPredicate.get(i).filter(
						(valueNodeSet != null ? valueNodeSet : value), context);
	
				if(valueNodeSet != null)
				{
					// The previous result is released only after the next predicate has consumed
					// it.
					valueNodeSet.release();
				}
				valueNodeSet = filtered;
				if(valueNodeSet == null)
				{
					// A null from any predicate aborts the whole list with null.
					return null;
				}
			}
			if(valueNodeSet != null)
			{
				ValueNodeSet valueRet = valueNodeSet;
				// Cleared so that finally does not release the set handed to the caller.
				valueNodeSet = null;
				return valueRet;
			}
			// Reached only when no predicate ran. The caller then gets back its own set, not a new
			// one.
			return value;
		}
		finally
		{
			if(valueNodeSet != null)
			{
				valueNodeSet.release();
			}
		}
	}

	/**
	 * Attempt to match given node against predicate list.
	 * @param vecRefs vector of node.
	 * @param nRef key.
	 * @param context context.
	 */

	public boolean match(ArrayList<Node> vecRefs, int nRef, Context context) throws XPathException
	{
		// Copies vecRefs into a pooled set, so the predicates never touch the caller's list.
		ValueNodeSet valueNodeSet = getValueCache().getValueNodeSet(vecRefs);
		ValueNodeSet value = null;
		try
		{
			value = filter(valueNodeSet, context, false);
			if(value == null)
			{
				return false;
			}
			ArrayList<Node> pVec = value.nodeset();
	
			// True when the node at position nRef survives every predicate.
			return (pVec.indexOf(vecRefs.get(nRef)) != -1);
		}
		finally
		{
			if(valueNodeSet != null)
			{
				valueNodeSet.release();
			}
			if(value != null)
			{
				value.release();
			}
		}
	}
	
	/**
	 * Attempt to match given node against predicate list.
	 * @param node node.
	 * @param context context.
	 */

	public boolean match(Node node, Context context) throws XPathException
	{
		// Every predicate must match. An empty list matches any node.
		for(int i = 0; i != _vecPredicate.size(); i++)
		{
			if(!_vecPredicate.get(i).match(node, context))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Return first filter index in predicate list.
	 * @return index, zero index base.
	 */
	
	public int getFilterIndex()
	{
		// Only the first predicate's index is reported.
		return _vecPredicate.get(0).getFilterIndex();
	}

	/**
	 * Check wether predicate list uses context position.
	 */
	public boolean isContextPositionRelated(Context context)
	{
        int i;
		// True as soon as any one predicate uses the context position.
		for(i = 0; i != _vecPredicate.size(); i++)
		{
			if(_vecPredicate.get(i).isContextPositionRelated(context))
			{
				break;
			}
		}
		return (i != _vecPredicate.size()) ? true : false;
	}
}
