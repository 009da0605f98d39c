/*
 * Callback that expands a qualified-name string into the given Name, with a flag for attribute
 * names, and returns a boolean.
 */
package com.pelvonia.ipex.xpath;

public interface NamespaceProvider
{
    boolean expandQName(String strQName, Name pXName, boolean bAttr);
}
