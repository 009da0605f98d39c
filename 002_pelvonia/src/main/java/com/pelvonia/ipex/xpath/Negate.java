/*
 * Evaluates unary minus: the operand is asked for type 4, converted to a ValueNumber, negated by
 * its negative method, and that same object is returned.
 */
package com.pelvonia.ipex.xpath;

class Negate extends Unary
{
    private Expr                _pUnary;
    public Negate(Expr pUnary)
    {
        _pUnary = pUnary;
    }
    
    public Value value(Context c, short nTypeNeeded) throws XPathException
    {
        Value pv = null;
        ValueNumber pvn = null;
        try
        {
            Value pValRet = null;
            // 4: number type
            if((pv = _pUnary.value(c, (short)4)) == null)
            {
                // A null operand value is passed on as a null result.
                return null;
            }
            pvn = pv.number();
            pvn.negative();
            pValRet = pvn;
            // Nulled so the finally block releases only the source value and not the returned
            // number.
            pvn = null;
            return pValRet;
        }
        finally
        {
            if(pv != null)
                pv.release();
            if(pvn != null)
                pvn.release();
        }
    }
    
    public int getFilterIndex()
    {
        return Integer.MAX_VALUE;
    }
    
    public short getResultType(Context pC)
    {
        return 4;
    }
    
    public boolean isContextPositionRelated(Context pC)
    {
        // Position dependence comes entirely from the single operand.
        return _pUnary.isContextPositionRelated(pC);
    }
}
