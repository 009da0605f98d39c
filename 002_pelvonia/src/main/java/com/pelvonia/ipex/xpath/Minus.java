/*
 * Evaluates subtraction by asking each operand for a value of type 4, converting each to a
 * ValueNumber, and calling minus on the left number with the right one. The left number object
 * itself is returned. Each value obtained along the way is released in the finally block, except
 * the one passed back to the caller.
 */
package com.pelvonia.ipex.xpath;

class Minus extends Additive
{
    private Expr                _pLhs;
    private Expr                _pRhs;

    public Minus(Expr pLhs, Expr pRhs)
    {
        _pLhs = pLhs;
        _pRhs = pRhs;
    }
    
    public Value value(Context c, short nTypeNeeded) throws XPathException
    {
        Value pv = null;
        ValueNumber pvn = null,
                    tmp = null;
        Value pvRhs = null;
        
        try
        {
            Value pValRet = null;
            // 4: number type
            if((pv = _pLhs.value(c, (short)4)) == null)
            {
                // A null from either operand makes the whole result null.
                return null;
            }
            pvn = pv.number();
            // With flags equal to 1, the left number is returned at once and the right operand is
            // never evaluated.
            if(pvn.flags() == 1)
            {
                pValRet = pvn;
                // Clearing pvn stops the finally block from releasing the object now owned by the
                // caller.
                pvn = null;
                return pValRet;
            }

            if((pvRhs = _pRhs.value(c, (short)4)) == null)
            {
                return null;
            }
            tmp = pvRhs.number();
            pvn.minus(tmp);
            {
                pValRet = pvn;
                pvn = null;
                return pValRet;
            }
        }
        finally
        {
            if(pv != null)
                pv.release();
            if(pvn != null)
                pvn.release();
            if(pvRhs != null)
                pvRhs.release();
            if(tmp != null)
                tmp.release();
        }
    }
    
    public int getFilterIndex()
    {
        return Integer.MAX_VALUE;
    }
    
    public short getResultType(Context pC)
    {
        // Always type 4, the same code this class requests from its operands.
        return 4;
    }
    
    public boolean isContextPositionRelated(Context pC)
    {
        // Position-related if either operand is.
        return _pLhs.isContextPositionRelated(pC) || _pRhs.isContextPositionRelated(pC);
    }
}
