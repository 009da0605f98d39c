/*
 * Interface for building a Property from its XML definition element. Failures are signalled with
 * PropertyException.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import org.w3c.dom.Element;

public interface PropertyFactory
{
    public Property getProperty(Element el) throws PropertyException;
}
