/*
 * Popup menu for an inspector tab, whose contents DockingMenuCustomizer sets up.
 */
package com.pelvonia.asteria.flowbuilder2.property.inspector;

import com.pelvonia.gui.jide.DockingMenuCustomizer;

import javax.swing.JPopupMenu;

class InspectorMenu extends JPopupMenu
{
	public InspectorMenu(InspectorTab inspector)
	{
		DockingMenuCustomizer.customize(this, inspector);
	}
}
