/*
 * Decides, per category property, item and property, whether that value is read-only.
 */
package com.pelvonia.asteria.flowbuilder2.property.category;

import com.pelvonia.gui.property.Property;

public interface ReadOnlyController {
	boolean isReadOnly(CategoryProperty cp, CategoryItem item, Property prop);
}
