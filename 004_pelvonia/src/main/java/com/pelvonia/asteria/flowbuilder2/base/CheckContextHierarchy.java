package com.pelvonia.asteria.flowbuilder2.base;

/**
 * An element of the context hierarchy whose context is created lazily. hasContext tells whether
 * it has been created, without creating it.
 */
public interface CheckContextHierarchy {

    boolean hasContext();
}
