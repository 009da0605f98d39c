/*
 * Wraps a Java string as an XPath string value. The boolean, number and string conversions each
 * get their result from the owning value cache, and release gives this object back to that cache.
 */
package com.pelvonia.ipex.xpath;

//
// class ValueString
//

public class ValueString extends Value
{
    ValueString(ValueCache vc, String str)
    {
        super(vc);
        _str = str;
    }

    void init(String str)
    {
        _str = str;
    }

    protected Object clone()
    {
        return getValueCache().getValueString(_str);
    }

    public short type()
    {
        return Value.STRING;
    }

    public ValueBoolean bool()
    {
        // A string is true if and only if its length is non-zero.
        return getValueCache().getValueBoolean(_str.length() != 0);
    }

    public ValueNumber number()
    {
        // ValueNumber.parse accepts only an optional '-', digits and one optional '.' around
        // trimmed whitespace: " 1.5 " gives 1.5, while "1e3" gives NaN.
        return getValueCache().getValueNumber(ValueNumber.parse(_str));
    }

    public ValueString string()
    {
        return getValueCache().getValueString(_str);
    }

    public void release()
    {
        getValueCache().releaseValueString(this);
    }

    public String value() { return _str; }
    /**
     * Compares by content, not by identity.
     */
    public boolean equal(ValueString vs) { return _str.equals(vs._str); }

    private String _str;
}
