package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

/**
 * Unioned expression.
 */

public class Union extends Expr implements Pattern
{
	/**
	 * The constructor guarantees one path. selectNode, getFilterIndex and isOrdered rely on the
	 * first entry.
	 */
	private ArrayList<Path> _vecPath = new ArrayList<Path>();

	//==================================================
	/**
	 * Constructor.
	 */
	
	public Union(Path path)
	{
		_vecPath.add(path);
	}
	
	/**
	 * Add another path to union.
	 * @param path path.
	 */
	public void add(Path path)
	{
		_vecPath.add(path);
	}

	public Value value(Context context, short type) throws XPathException
	{
		if(_vecPath.size() == 1)
		{
			// A single path is evaluated with the caller's type and its result is not checked for
			// being a node set.
			return _vecPath.get(0).value(context, type);
		}
		
		ValueNodeSet valueNodeSet = null;
		try
		{
			for(int i = 0; i < _vecPath.size(); i++)
			{
				// With several paths, each is evaluated with type 2, whatever type the caller
				// asked for.
				Value value = _vecPath.get(i).value(context, (short) 2);
				
				try
				{
					if(value == null)
					{
						// A null from any path makes the whole union null. The outer finally
						// releases what was gathered.
						return null;
					}
					if(value.type() != 1)
					{
						XPathException e = new XPathException(XPathException.MUSTBENODESET);
						throw e;
					}
					if(valueNodeSet == null)
					{
						// The first result becomes the accumulator. It is nulled so the inner
						// finally keeps it.
						valueNodeSet = (ValueNodeSet)value;
						value = null;
					}
					else
					{
						// Later results are merged in, then released by the inner finally.
						valueNodeSet.merge((ValueNodeSet)value);
					}
				}
				finally
				{
					if(value != null)
					{
						value.release();
					}
				}
			}

			Value valueRet = valueNodeSet;
			valueNodeSet = null;
			return valueRet;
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
	 * Select one node.
	 * @param context context
	 * @param pHint hint holder
	 * @return node selected
	 */

	public NodeImpl selectNode(Context context, HintHolder pHint)
	{
		return _vecPath.get(0).selectNode(context, pHint);
	}
	
	/**
	 * Return first filter index in path.
	 * @return index, zero index base.
	 */
	public int getFilterIndex()
	{
		// A multi-path union reports Integer.MAX_VALUE as its filter index.
		return (_vecPath.size() == 1 ? _vecPath.get(0).getFilterIndex() : Integer.MAX_VALUE);
	}

	/**
	 * Return result type of this step.
	 * @return result type of value.
	 */
	public short getResultType(Context context)
	{
		return (_vecPath.size() == 1 ? _vecPath.get(0).getResultType(context) : (short) 1);
	}

	/**
	 * Check to see if any path is context position related.
	 */
	public boolean isContextPositionRelated(Context context)
	{
		int i;
		for(i = 0; i != _vecPath.size(); i++)
		{
			if(_vecPath.get(i).isContextPositionRelated(context)) 
			{
				break;
			}
		}
		return (i != _vecPath.size()) ? true : false;
	}
	
	/**
	 * Check to see if path is ordered.
	 * @return true if ordered.
	 */
	public boolean isOrdered(Context context)
	{
		// A union of several paths is never reported as ordered.
		return _vecPath.size() == 1 ? _vecPath.get(0).isOrdered(context) : false;
	}
	
	// Pattern
	
	/**
	 * Match.
	 * @param context context
	 * @return true if match.
	 */
	
	public boolean match(Context context) throws XPathException
	{
		int i;
		// Matches when any path matches. An empty list matches nothing.
		for(i = 0; i != _vecPath.size(); i++)
		{
			if(_vecPath.get(i).match(context)) 
			{
				break;
			}
		}
		return (i != _vecPath.size()) ? true : false;
	}
	
	public ArrayList<Path> path()
	{
		// Returns the live list, so changes alter this union.
		return _vecPath;
	}

	/**
	 * Cleanup internal structure.
	 */

	public void release()
	{
		// Only drops the references; the paths themselves are not released here.
		_vecPath.clear();
	}
}
