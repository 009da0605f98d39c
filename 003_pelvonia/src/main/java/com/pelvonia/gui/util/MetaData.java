/*
 * Configurable from an XML element and cloneable as a copy.
 */
package com.pelvonia.gui.util;

import org.w3c.dom.Element;


public interface MetaData {
	public void setup(Element element);
	
	
    public Object clone() throws CloneNotSupportedException;
}
