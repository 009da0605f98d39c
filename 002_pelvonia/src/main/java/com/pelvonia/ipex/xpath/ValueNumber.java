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

    /**
     * Sets a special value: 1 NaN, 2 Infinity, 3 -Infinity, 4 zero, 5 negative zero. Flags 0
     * keeps the current value.
     */
    void initByFlags(short flags)
    {
        switch (flags)
        {
            case 1: _d = Double.NaN; break;
            case 2: _d = Double.POSITIVE_INFINITY; break;
            case 3: _d = Double.NEGATIVE_INFINITY; break;
            case 4: _d = 0.0; break;
            case 5: _d = -0.0; break;
            default: break;
        }
    }

    /**
     * @return 0 for an ordinary non-zero number, 1 NaN, 2 Infinity, 3 -Infinity, 4 zero,
     *         5 negative zero
     */
    public short flags()
    {
        if (Double.isNaN(_d)) return 1;
        if (_d == Double.POSITIVE_INFINITY) return 2;
        if (_d == Double.NEGATIVE_INFINITY) return 3;
        if (_d == 0) return (short) ((Double.doubleToRawLongBits(_d) < 0) ? 5 : 4);
        return 0;
    }

    /** @return true if this number is less than (or, with bIncludeEqual, equal to) vn; false with NaN */
    public boolean less(ValueNumber vn, boolean bIncludeEqual)
    {
        return bIncludeEqual ? _d <= vn._d : _d < vn._d;
    }

    /** @return true if this number is greater than (or, with bIncludeEqual, equal to) vn; false with NaN */
    public boolean greater(ValueNumber vn, boolean bIncludeEqual)
    {
        return bIncludeEqual ? _d >= vn._d : _d > vn._d;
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

    /** Arithmetic in place: this number becomes the result. IEEE rules give NaN and infinities. */
    public void add(ValueNumber vn) { _d = _d + vn._d; }
    public void minus(ValueNumber vn) { _d = _d - vn._d; }
    public void mul(ValueNumber vn) { _d = _d * vn._d; }
    public void div(ValueNumber vn) { _d = _d / vn._d; }
    /** Remainder of truncating division, sign of the dividend: 5 mod -2 is 1, -5 mod 2 is -1. */
    public void mod(ValueNumber vn) { _d = _d % vn._d; }
    public void negative() { _d = -_d; }
    public void floor() { _d = Math.floor(_d); }
    public void ceiling() { _d = Math.ceil(_d); }

    /**
     * XPath round(): the closest integer, halves toward positive infinity; NaN and infinities
     * stay, and values from -0.5 to negative zero give negative zero.
     */
    public void round()
    {
        if (Double.isNaN(_d) || Double.isInfinite(_d))
            return;
        if (_d < 0 && _d >= -0.5)
            _d = -0.0;
        else
        {
            double f = Math.floor(_d);
            _d = (_d - f >= 0.5) ? f + 1 : f;
        }
    }

    /**
     * XPath number(): optional whitespace, optional '-', digits with an optional '.', optional
     * whitespace; anything else is NaN.
     */
    public static double parse(String str)
    {
        String s = str.trim();
        int i = 0;
        int n = s.length();
        if (i < n && s.charAt(i) == '-') i++;
        int nDigits = 0;
        while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9') { i++; nDigits++; }
        if (i < n && s.charAt(i) == '.')
        {
            i++;
            while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9') { i++; nDigits++; }
        }
        if (nDigits == 0 || i != n)
            return Double.NaN;
        return Double.parseDouble(s);
    }

    /**
     * XPath string(): NaN, Infinity, -Infinity, integers without a decimal point, others in plain
     * decimal notation without exponent.
     */
    public static String toString(double d)
    {
        if (Double.isNaN(d)) return "NaN";
        if (d == Double.POSITIVE_INFINITY) return "Infinity";
        if (d == Double.NEGATIVE_INFINITY) return "-Infinity";
        if (d == 0) return "0";
        if (d == Math.rint(d) && Math.abs(d) < 1e18)
            return Long.toString((long) d);
        return new java.math.BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
    }

    private double _d;
}
