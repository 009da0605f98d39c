/*
 * Base for hints that remember their factory, so release hands the hint back to that factory's
 * deleteInstance.
 */
package com.pelvonia.ipex.xpath;

abstract class Hint
{
    private HintFactory _factory;

    public Hint(HintFactory factory)
    {
        _factory = factory;
    }

    public void release()
    {
        _factory.deleteInstance(this);
    }

    public HintFactory getFactory()
    {
        return _factory;
    }
}
