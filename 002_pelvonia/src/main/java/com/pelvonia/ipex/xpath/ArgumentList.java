/*
 * Holds a call's argument expressions in order and evaluates each with the argument type the
 * function declares for its position.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

class ArgumentList extends Base
{
	private ArrayList<Expr> _vecOr;
	
	public ArgumentList(Expr or)
	{
		_vecOr = new ArrayList<Expr>();
		_vecOr.add(or);
	}

	public void add(Expr or)
	{
		_vecOr.add(or);
	}

	public Iterator<Expr> iterator()
	{
		return _vecOr.iterator();
	}

	public ListIterator<Expr> listIterator()
	{
		return _vecOr.listIterator();
	}

	public ListIterator<Expr> listIterator(int index)
	{
		return _vecOr.listIterator(index);
	}

	public boolean values(Function function, Context context, ArrayList<Value> vec) throws XPathException
	{
		short nType;
		Value value = null;
		int nMaxArg = function.getMaxArgSize();
		for( int n = 0; n < _vecOr.size(); n++)
		{
			nType = 0;
			// Arguments past getMaxArgSize get type 0, so with a maximum of 2 and three arguments
			// the third is evaluated with type 0.
			if(n < nMaxArg)
			{
				nType = function.getArgType(n);
			}
			value = _vecOr.get(n).value(context, nType);
			if(value == null)
			{
				// Stops at the first null; values added before it stay in vec.
				return false;
			}
			vec.add(value);
		}
		return true;
	}

}
