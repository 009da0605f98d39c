/*
 * Icon that draws a base icon and, for the modified or read-only state, one small badge to its
 * right. The badge widens the icon by its own width, while the height stays that of the base.
 */
package com.pelvonia.asteria.flowbuilder2.frame;

import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * フレームに表示されるアイコンです。
 * 変更済み、または読み込み専用の状態の場合は、その状態を示す小さなアイコンを
 * 右下に並べて表示します。
 */
class FrameIcon implements Icon
{
	private static final Icon MODIFIED_ICON =
		IconConstants.getImageIcon("modified8.png");
	private static final Icon READONLY_ICON =
		IconConstants.getImageIcon("readonly8.png");
	
	public static final int STATE_NONE = 0;
	public static final int STATE_MODIFIED = 1;
	public static final int STATE_READONLY = 2;
	
	private Icon _icon;
	private int _state = STATE_NONE;

	public FrameIcon(Icon icon, int state)
	{
		_icon = icon;
		_state = state;
	}
	
	public int getState()
	{
		return _state;
	}
	
	public void setState(int state)
	{
		_state = state;
	}
	
	public int getIconHeight()
	{
		return _icon.getIconHeight();
	}

	public int getIconWidth()
	{
		int ret = _icon.getIconWidth();
		// STATE_NONE adds no width, so the icon is exactly as wide as the base.
		switch(_state)
		{
		case STATE_MODIFIED:
			ret += MODIFIED_ICON.getIconWidth();
			break;
		case STATE_READONLY:
			ret += READONLY_ICON.getIconWidth();
			break;
		}
		return ret;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		_icon.paintIcon(c, g, x, y);
		if (_state == STATE_NONE)
			return;
		
		Icon icon = (_state == STATE_MODIFIED ? MODIFIED_ICON : READONLY_ICON);
		// The badge sits to the right of the base, aligned to its bottom: with a 16 by 16 base and
		// an 8 by 8 badge it is painted at (x+16, y+8), matching the 24 pixel width that
		// getIconWidth reports.
		int x2 = x + _icon.getIconWidth();
		int y2 = y + _icon.getIconHeight() - icon.getIconHeight();
		icon.paintIcon(c, g, x2, y2);
	}
}
