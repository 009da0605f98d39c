/*
 * Draws the tree part of a table row: ancestor lines, then either a plus or minus box or a leaf
 * connector, then the item's own icon. Each level is indented by depth times (rowHeight - 2). All
 * layout comes from the ExpandItem given to setExpandItem, which must be set before sizing or
 * painting. _bAlwaysShowExpandIcon decides whether an item's icon replaces the box or is drawn
 * after it.
 */
package com.pelvonia.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class ExpandIcon implements Icon
{
	private int _rowHeight = 9;
	private ExpandItem _item;
	private Color _color = Color.black;
	private boolean _bAlwaysShowExpandIcon;

	public ExpandIcon(boolean b)
	{
		_bAlwaysShowExpandIcon = b;
	}

	public boolean isAlwaysShowExpandIcon() { return _bAlwaysShowExpandIcon; }
	public void setAlwaysShowExpandIcon(boolean b) { _bAlwaysShowExpandIcon = b; }
	public void setExpandItem(ExpandItem item) { _item = item; }
	public void setRowHeight(int n) { _rowHeight = n; }

	/**
	 * With rowHeight 9, w is 7: depth 2 without an icon gives 14 + 7 = 21; with a 16-wide icon and
	 * the flag set, 14 + 16 + 7 + 2 = 39.
	 */
	public int getIconWidth()
	{
		int w = _rowHeight - 2;
		int ret = _item.getDepth() * w;
		if (_item.getIcon() == null)
			ret += w;
		else
		{
			ret += _item.getIcon().getIconWidth();
			if (_bAlwaysShowExpandIcon)
				ret += w + 2;
		}
		return ret;
	}

	public int getIconHeight() { return _rowHeight; }
	public Color getColor() { return _color; }
	public void setColor(Color c) { _color = c; }

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Color old = g.getColor();
		g.setColor(_color);
		int depth = _item.getDepth();
		int h = _rowHeight;
		int w = _rowHeight - 2;
		// draw left hier line
		for (ExpandItem parent = _item.getParent(); parent != null; parent = parent.getParent())
			if (!parent.isLastLeaf())
			{
				// A vertical line is drawn for each ancestor that still has siblings below,
				// continuing that ancestor's connector through this row.
				int xc = x + parent.getDepth() * w + w / 2;
				g.drawLine(xc, 0, xc, h);
			}
		// draw self icon
		Icon icon= _item.getIcon();
		// With rowHeight 20, w is 18 and rHalf is 6, so the box is 12 pixels square and centred at
		// x + depth * 18 + 9.
		int rHalf = (w - 6) / 2;
		int xOffset = x + depth * w;
		int xCenter = xOffset + (w / 2);
		int yCenter = h / 2;
		if (icon != null && !_bAlwaysShowExpandIcon)
			icon.paintIcon(c, g, xOffset, 0);
		else if (_item.hasChildren())
		{
			// unless depth=0 and first-leaf
			if (depth != 0 || !_item.isFirstLeaf())
				g.drawLine(xCenter, 0, xCenter, yCenter - rHalf);
			g.drawRect(xCenter - rHalf, yCenter - rHalf, rHalf * 2, rHalf * 2);
			g.drawLine(xCenter - rHalf + 2, yCenter, xCenter + rHalf - 2, yCenter); // the minus icon
			if (!_item.isExpand())
				g.drawLine(xCenter, yCenter - rHalf + 2, xCenter, yCenter + rHalf - 2); // the add icon
			g.drawLine(xCenter + rHalf, yCenter, xOffset + w, yCenter);
			// An item that is not the last sibling continues the line from the box down to the row
			// bottom, reaching the next sibling.
			if (!_item.isLastLeaf())
				g.drawLine(xCenter, yCenter + rHalf, xCenter, h);
			if (icon != null)
				icon.paintIcon(c, g, xOffset + w + 2, y);
		}
		else
		{
			g.drawLine(xCenter, yCenter, xOffset + w, yCenter);
			// A leaf's vertical line stops at the centre when it is the last sibling, forming a
			// corner, and runs through the row otherwise.
			g.drawLine(xCenter, 0, xCenter, _item.isLastLeaf() ? yCenter : h);
			if (icon != null)
				icon.paintIcon(c, g, xOffset + w + 2, y);
		}
		g.setColor(old);
	}
}
