package com.pelvonia.ipex.xpath;

/**
 * XPath extension function provider interface
 */
public interface FunctionProvider {
    /**
     * Reports whether this provider can supply a function for the name.
     */
    public boolean isAvailable(Name name);
    public Function getFunction(Name name);
}
