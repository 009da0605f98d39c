/*
 * Boolean XPath value tied to a ValueCache. Every conversion and every clone asks the cache for a
 * value instead of returning this, and release hands the instance back to the cache.
 */
package com.pelvonia.ipex.xpath;

//
// class ValueBoolean
//

public class ValueBoolean extends Value
{
    ValueBoolean(ValueCache vc, boolean b)
    {
        super(vc);
        _b = b;
    }

    void init(boolean b)
    {
        // Overwrites the flag, so an existing instance can be set up with a new value.
        _b = b;
    }

    protected Object clone()
    {
        return getValueCache().getValueBoolean(_b);
    }

    public short type()
    {
        return Value.BOOLEAN;
    }

    public ValueBoolean bool()
    {
        // Returns a separate value, so it can be released without affecting this one.
        return getValueCache().getValueBoolean(_b);
    }

    public ValueNumber number()
    {
        // true gives 1 and false gives 0.
        return getValueCache().getValueNumber(_b ? 1 : 0);
    }

    public ValueString string()
    {
        return getValueCache().getValueString(_b ? "true" : "false");
    }

    public void release()
    {
        getValueCache().releaseValueBoolean(this);
    }

    public boolean value() { return _b; }
    public boolean equal(ValueBoolean vb) { return _b == vb._b; }

    public void negate()
    {
        // Flips the flag in place, which changes this instance rather than making a new one.
        _b = !_b;
    }

    private boolean _b;
}
