/*
 * Numeric literal step: value returns the stored number through the value cache, and match always
 * throws.
 */
package com.pelvonia.ipex.xpath;

class StepNumber extends Step
{
    public StepNumber(double d) {
        _d = d;
        _bInt = false;
    }

    public StepNumber(int n) {
        _d = n;
        _bInt = true;
    }

    public Value value(Context context) throws XPathException
    {
        return getValueCache().getValueNumber(_d);
    }

    public boolean match(Context context) throws XPathException
    {
        XPathException e = new XPathException((short) 1);
        throw e;
    }

    public int getFilterIndex()
    {
        // An int-built step returns its number as a filter index, so 3 gives 3. A double-built one
        // gives Integer.MAX_VALUE, even for 3.0.
        return _bInt ? (int)_d : Integer.MAX_VALUE;
    }

    public short getResultType(Context cTxt) { return Value.NUMBER; }

    private double _d;
    private boolean _bInt;
}
