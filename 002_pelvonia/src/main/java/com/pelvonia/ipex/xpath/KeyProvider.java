/*
 * Callback that reports whether a node matches a key, given the key's name and a string value.
 */
package com.pelvonia.ipex.xpath;

import org.w3c.dom.Node;

public interface KeyProvider
{
    boolean matchKey(Name nameKey, String strValue, Node pNode);
}
