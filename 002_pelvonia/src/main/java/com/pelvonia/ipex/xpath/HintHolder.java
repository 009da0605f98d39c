/*
 * Mutable box for one Hint, letting a method such as selectNode read and replace a hint through
 * its parameter.
 */
package com.pelvonia.ipex.xpath;

class HintHolder
{
    public Hint hint;

    public HintHolder()
    {
        hint = null;
    }

    public HintHolder(Hint initialHint)
    {
        hint = initialHint;
    }
}
