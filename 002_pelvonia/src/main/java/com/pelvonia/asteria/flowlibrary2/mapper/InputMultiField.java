/*
 * An InputField that differs only by passing type code 401 to its base.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

class InputMultiField extends InputField implements FieldMapping
{
	public InputMultiField(String name)
	{
		super(401, name);
	}
}
