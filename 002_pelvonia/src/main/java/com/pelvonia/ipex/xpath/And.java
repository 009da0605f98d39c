/*
 * Logical and with short-circuit: the left operand is converted to a boolean and a false value is
 * returned without evaluating the right operand; otherwise the right operand's boolean is the
 * result. A null from either operand yields null, and intermediates are released in the finally
 * block.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

class And extends Expr
{
	private Expr _pLhs;
	private Expr _pRhs;
	
	public And(Expr pLhs, Expr pRhs)
	{
		_pLhs = pLhs;
		_pRhs = pRhs;
	}

	public Value value(Context context, short nReturnType) throws XPathException
	{
		Value valueLhs = null;
		ValueBoolean pvbLhs = null;
		Value valueRhs = null;
		try
		{
			Value valueRet = null;
			valueLhs = _pLhs.value(context, nReturnType);
			if(valueLhs == null)
			{
				return null;
			}
			pvbLhs = valueLhs.bool();
			if(pvbLhs.value() == false)
			{
				valueRet = pvbLhs;
				// Cleared so the finally block does not release the boolean being returned.
				pvbLhs = null;
				return valueRet;
			}
			valueRhs = _pRhs.value(context, nReturnType);
			if(valueRhs == null)
			{
				return null;
			}
			// Only the boolean conversion is returned; the right value itself is still released in
			// finally.
			return valueRhs.bool();
		}
		finally
		{
			if(valueLhs != null)
			{
				valueLhs.release();
			}
			if(pvbLhs != null)
			{
				pvbLhs.release();
			}
			if(valueRhs != null)
			{
				valueRhs.release();
			}
		}
	}

	public NodeImpl selectNode(Context context, HintHolder pHint)
	{
		return null;
	}

	public int getFilterIndex()
	{
		return Integer.MAX_VALUE;
	}

	public short getResultType(Context context)
	{
		return 3;
	}

	public boolean isContextPositionRelated(Context context)
	{
		return _pLhs.isContextPositionRelated(context) || _pRhs.isContextPositionRelated(context);
	}

	public boolean isOrdered(Context context)
	{
		return false;
	}

}
