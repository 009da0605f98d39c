/*
 * Tree cell renderer that lets the default renderer set up the text, colours and selection look,
 * then replaces only the icon by node type. Directory SourceInfo nodes get folder icons and other
 * SourceInfo nodes get library icons, each open or closed as the node is expanded. String nodes
 * get a function icon.
 */
package com.pelvonia.asteria.gui.dialog;

import com.pelvonia.asteria.flowengine2.provider.SourceInfo;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Icons for the function tree: folders and function libraries (SourceInfo nodes) open and closed,
 * and function names (String nodes).
 */
class SourceSelectRenderer extends DefaultTreeCellRenderer
{
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// This must run first, because it sets the default icon; other node types keep that icon.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof SourceInfo) {
			if (((SourceInfo)value).getType() == SourceInfo.TYPE_DIRECTORY) {
				setIcon(expanded ? IconConstants.DIRECTORY_OPEN : IconConstants.DIRECTORY_CLOSE);
			} else {
				setIcon(expanded ? IconConstants.FUNCTIONLIB_OPEN : IconConstants.FUNCTIONLIB_CLOSE);
			}
		} else if (value instanceof String) {
			setIcon(IconConstants.FUNCTION16);
		}
		return this;
	}
}
