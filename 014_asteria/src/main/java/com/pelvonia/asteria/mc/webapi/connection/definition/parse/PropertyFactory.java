/*
 * Turns one Property definition element into a Property model; both metadata parsers delegate to
 * it.
 */
package com.pelvonia.asteria.mc.webapi.connection.definition.parse;

import com.pelvonia.asteria.mc.webapi.connection.definition.model.Property;

import org.w3c.dom.Element;

public interface PropertyFactory {

    public Property getProperty(Element el);
}
