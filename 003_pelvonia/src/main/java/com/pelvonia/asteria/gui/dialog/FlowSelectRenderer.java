/*
 * Gives leaves the flow icon and project rows the closed or open project icon in the flow
 * selection tree.
 */
package com.pelvonia.asteria.gui.dialog;

import com.pelvonia.asteria.gui.img.IconConstants;

import javax.swing.tree.DefaultTreeCellRenderer;

class FlowSelectRenderer extends DefaultTreeCellRenderer
{
	public FlowSelectRenderer()
	{
        setLeafIcon(IconConstants.FLOW16);
        setClosedIcon(IconConstants.PROJECT_CLOSE);
        setOpenIcon(IconConstants.PROJECT_OPEN);
	}
}
