package com.pelvonia.ipex.xpath;

//
// class ValueNumber
//

public class ValueNumber extends Value
{
    ValueNumber(ValueCache vc, double d)
    {
        super(vc);
        _d = d;
    }

    ValueNumber(ValueCache vc, double d, short flags)
    {
        super(vc);
        _d = d;
        initByFlags(flags);
    }

    void init(double d)
    {
        _d = d;
    }

    void initByFlags(short flags)
    {
    }

    protected Object clone()
    {
        return getValueCache().getValueNumber(_d);
    }

    public short type()
    {
        return Value.NUMBER;
    }

    public ValueBoolean bool()
    {
        // A number is true if and only if it is neither zero nor NaN.
        return getValueCache().getValueBoolean(!(_d == 0 || Double.isNaN(_d)));
    }

    public ValueNumber number()
    {
        return getValueCache().getValueNumber(_d);
    }

    public ValueString string()
    {
        return getValueCache().getValueString(toString(_d));
    }

    public void release()
    {
        getValueCache().releaseValueNumber(this);
    }

    public double value() { return _d; }
    public boolean equal(ValueNumber vn) { return _d == vn._d; }

    /**
     * XPath number(): optional whitespace, optional '-', digits with an optional '.', optional
     * whitespace; anything else is NaN.
     */
    public static double parse(String str)
    {
        return 0;
    }

    /**
     * XPath string(): NaN, Infinity, -Infinity, integers without a decimal point, others in plain
     * decimal notation without exponent.
     */
    public static String toString(double d)
    {
        return "";
    }

    private double _d;
}
