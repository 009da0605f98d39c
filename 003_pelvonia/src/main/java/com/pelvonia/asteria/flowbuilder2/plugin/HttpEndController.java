/*
 * When a status-like string property changes between a 30x code and any other value, swaps the
 * owning component's icon and shows or hides its Location property.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;

public class HttpEndController implements PropertyChangeListener
{
	private static final String
		DEFAULT_ICON = "HttpEnd.png",
		REDIRECT_ICON = "HttpRedirect.png";

	private static boolean is30X(String str)
	{
		// For example "302" gives true, while "30" (too short) and "200" give false.
		return str != null && str.length() >= 3 && str.startsWith("30");
	}

	public HttpEndController()
	{
	}


	public void propertyChanging(PropertyChangeEvent e)
	{
	}

	public void propertyChanged(PropertyChangeEvent e)
	{
		boolean bOld = is30X((String)e.getOldValue());
		boolean bNew = is30X((String)e.getNewValue());

		// Only a change across the redirect boundary matters; "301" to "302" changes nothing.
		if (bOld == bNew) return;

		Component c = (Component)e.getProperty().getOwner();
		try {
			c.setIcon(bNew ? REDIRECT_ICON : DEFAULT_ICON);
		} catch(PropertyException e1) {}
		
		Property locationProp = c.getProperty("Location");
		if (locationProp != null)
		{
			locationProp.setVisible(bNew);
			// The structure event is fired only when a Location property exists to be shown or
			// hidden.
			c.fireStructureChanged();
		}
	}
}
