package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.gui.property.Property;

/**
 * Reads a component's property values as text, for plugins that only need the settings.
 */
public class ComponentWrapper
{
	private Component _component;

	public ComponentWrapper(Component component)
	{
		_component = component;
	}

	public Component getComponent()
	{
		return _component;
	}

	/**
	 * Returns null for a missing property and for an empty value.
	 */
	public String getProperty(String name)
	{
		return getProperty(name, null);
	}

	/**
	 * A missing property, a null value and an empty string all give defaultValue.
	 */
	public String getProperty(String name, String defaultValue)
	{
		Property property = _component.getProperty(name);
		if (property == null)
			return defaultValue;
		String value = property.getValueAsString();
		return (value == null || value.length() == 0) ? defaultValue : value;
	}
}
