/*
 * Property filter for code completion that accepts every property except those of type
 * "exception"; a property with a null type is accepted.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.property.PropertyFilter;
import com.pelvonia.gui.property.Property;

public class CodeCompletePropertyFilter
implements PropertyFilter {

	@Override
	public boolean match(Property prop) {
		String type = prop.getType();
		if ("exception".equals(type)) {
			return false;
		}
		return true;
	}

}
