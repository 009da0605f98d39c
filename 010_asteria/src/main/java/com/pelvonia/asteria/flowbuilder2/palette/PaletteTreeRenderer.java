/*
 * Renders palette tree nodes with the default tree renderer, showing each meta-data item as its
 * tooltip text, or as its display name when the tooltip is null or empty; tabs and the root pass
 * through unchanged.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class PaletteTreeRenderer
	extends DefaultTreeCellRenderer
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
	    boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		if (value instanceof BaseObjectMetaData) {
			BaseObjectMetaData meta = (BaseObjectMetaData)value;
			String s = meta.getTooltip();
			if (s == null || s.length() == 0)
				s = meta.getDisplayName();
			value = s;
		}

		return super.getTreeCellRendererComponent(
		    tree, value, selected, expanded, leaf, row, hasFocus);
	}

}
