/*
 * Adds two operands as numbers. The left operand is evaluated and converted first; unless its
 * flags short-circuit, the right one is evaluated, converted and added into the left number, which
 * is returned. Intermediate values not handed back are released in the finally block.
 */
package com.pelvonia.ipex.xpath;

class Add extends Additive
{
	private Expr _pLhs;
	private Expr _pRhs;
	
	public Add(Expr pLhs, Expr pRhs)
	{
		_pLhs = pLhs;
		_pRhs = pRhs;
	}

	public Value value(Context context, short nReturnType) throws XPathException
	{
		Value valueLhs = null;
		ValueNumber pvnLhs = null;
		Value valueRhs = null;
		ValueNumber pvnRhs = null;
		try
		{
			Value valueRet = null;
			valueLhs = _pLhs.value(context, (short) 4);
			if(valueLhs == null)
			{
				return null;
			}
			pvnLhs = valueLhs.number();
			// With flags 1 the left number is returned as is and the right operand is never
			// evaluated.
			if(pvnLhs.flags() == 1)
			{
				valueRet = pvnLhs;
				pvnLhs = null;
				return valueRet;
			}

			valueRhs = _pRhs.value(context, (short) 4);
			if(valueRhs == null)
			{
				return null;
			}
			pvnRhs = valueRhs.number();

			pvnLhs.add(pvnRhs);
			
			valueRet = pvnLhs;
			// Clearing the local hands the number to the caller so the finally block does not
			// release it.
			pvnLhs = null;
			return valueRet;
		}
		finally
		{
			if(valueLhs != null)
			{
				valueLhs.release();
			}
			if(pvnLhs != null)
			{
				pvnLhs.release();
			}
			if(valueRhs != null)
			{
				valueRhs.release();
			}
			if(pvnRhs != null)
			{
				pvnRhs.release();
			}
		}
	}

	public int getFilterIndex()
	{
		return Integer.MAX_VALUE;
	}

	public short getResultType(Context context)
	{
		return 4;
	}

	public boolean isContextPositionRelated(Context context)
	{
		return _pLhs.isContextPositionRelated(context) || _pRhs.isContextPositionRelated(context);
	}

}
