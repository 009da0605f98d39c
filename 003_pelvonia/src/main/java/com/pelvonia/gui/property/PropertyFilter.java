/*
 * Predicate over properties: match returns true for each property it accepts.
 */
package com.pelvonia.gui.property;

public interface PropertyFilter {
	boolean match(Property prop);
}
