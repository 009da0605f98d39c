/*
 * Abstract maker and disposer of Hint objects; Hint.release calls deleteInstance on the factory
 * stored in it.
 */
package com.pelvonia.ipex.xpath;

abstract class HintFactory
{
    public abstract Hint createInstance();

    public abstract void deleteInstance(Hint pHI);
}
