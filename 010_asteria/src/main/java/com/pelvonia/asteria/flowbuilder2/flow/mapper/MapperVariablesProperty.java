/*
 * Named CategoryProperty subtype that adds no behaviour of its own.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;

public class MapperVariablesProperty extends CategoryProperty {

	public MapperVariablesProperty(String name) {
		super(name);
	}
}
