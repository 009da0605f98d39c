package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;

/**
 * Base of property controllers written in code rather than by Case/Default definitions. Subclasses
 * override propertyChanged and look properties up by the same names SimplePropertyController's
 * Target elements use ("name", "Stream/name", "Stream[s]/name", "System/name").
 */
public abstract class SimplePropertyController2 extends SimplePropertyController {

	/**
	 * Returns the named property of obj, or of owner when obj is null; null when it does not exist.
	 */
	protected Property getProperty(BaseObject obj, PropertyHolder owner, String name) {
		return getTarget(obj, owner, name);
	}
}
