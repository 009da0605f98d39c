/*
 * Abstract XPath result, tagged with one of five type codes, that can be converted to boolean,
 * number and string. Each value holds the ValueCache it was created with, and subclasses route
 * conversions, clones and release through that cache.
 */
package com.pelvonia.ipex.xpath;

//
// class Value
//

public abstract class Value
{
    public static final short NODESET  = 1;
    public static final short FRAGMENT = 2;
    public static final short BOOLEAN  = 3;
    public static final short NUMBER   = 4;
    public static final short STRING   = 5;

    protected Value(ValueCache vc)
    {
        _cache = vc;
    }

    public Value cloneValue()
    {
        // Exposes the protected clone to callers publicly.
        return (Value)clone();
    }

    abstract protected Object     clone();
    abstract public short         type();
    abstract public ValueBoolean  bool();
    abstract public ValueNumber   number();
    abstract public ValueString   string();
    abstract public void          release();

    protected ValueCache getValueCache()
    {
        return _cache;
    }

    private ValueCache _cache;
}
