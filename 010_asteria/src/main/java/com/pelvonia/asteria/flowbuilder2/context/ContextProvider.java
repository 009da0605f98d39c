/*
 * Lets a component hand out the context it currently works in.
 */
package com.pelvonia.asteria.flowbuilder2.context;

public interface ContextProvider {
    public Context getContext();
}
