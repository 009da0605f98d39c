/*
 * Changes a newly created object's icon from configuration: a named icon replaces it outright,
 * otherwise a LabelIcon draws the configured label over the existing icon.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.DefaultComponentEditorDisplayable;
import com.pelvonia.asteria.flowbuilder2.util.LabelIcon;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;

public class IconReplace extends BaseObjectAdapter
	implements MetaData, DefaultComponentEditorDisplayable
{
	private String _icon, _label;
	
	public IconReplace()
	{
	}
	
	public void setup(Element el)
	{
		_icon = el.getAttribute("icon");
		_label = el.getAttribute("label");
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	public void created(BaseObjectEvent e)
	{
		// The icon attribute wins when both are set; an empty or absent attribute counts as unset.
		if (_icon != null && _icon.length() > 0)
		{
			try {
				e.getBaseObject().setIcon(_icon);
			}
			catch(PropertyException ex)
			{
				ex.printStackTrace();
			}
		}
		else if (_label != null && _label.length() > 0)
		{
			// The current icon is wrapped, so the original image stays and gains the label.
			e.getBaseObject().setIcon(new LabelIcon(e.getBaseObject().getIcon(), _label));
		}
	}
}
