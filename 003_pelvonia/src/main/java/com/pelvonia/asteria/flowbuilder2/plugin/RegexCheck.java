/*
 * Vetoes any string property value that does not fully match the regular expression from the regex
 * attribute, showing an error first.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;

public class RegexCheck
	implements PropertyChangeListener, MetaData, Cloneable
{
	private static final String
		A_REGEX = "regex";
	
	private String _regex;
	
	public RegexCheck()
	{
	}
	
	public void setup(Element el)
	{
		_regex = el.getAttribute(A_REGEX);
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	

	public void propertyChanged(PropertyChangeEvent e)
	{
	}

	public void propertyChanging(PropertyChangeEvent e)
		throws PropertyChangeVetoException
	{
		Object newValue = e.getNewValue();
		if (newValue instanceof String)
		{
			String str = (String)newValue;
			// An empty string is always accepted, so the property can be cleared whatever the
			// pattern.
			if (str.length() == 0) return;
			
			// String.matches needs the whole value to match: pattern [0-9]+ accepts "42" but
			// rejects "42a". Non-string values pass unchecked.
			if (!str.matches(_regex))
			{
				PluginUtil.showError("Invalid value: " + str);
				throw new PropertyChangeVetoException();
			}
		}
	}
}
