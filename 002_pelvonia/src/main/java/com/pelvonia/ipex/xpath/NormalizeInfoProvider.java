/*
 * Callback that decides stripping either for a node, with a boolean answer, or for an element
 * located by an XPath string, answering with one of three short codes.
 */
package com.pelvonia.ipex.xpath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface NormalizeInfoProvider
{

    /**
     * R_PEND's value 3 equals R_STRIP and R_PRESERVE combined bitwise.
     */
    public static final short R_STRIP = 0x0001,
                              R_PRESERVE = 0x0002,
                              R_PEND = 0x0003;
                              
    boolean isStrip(Node pN, boolean bStrip);
    
    short isStrip(String strXPath, Element pNode, boolean bStrip);
}
