/*
 * Border that draws one-pixel lines along the top, bottom and right edges in a fixed colour,
 * leaves the left edge open, and restores the Graphics colour afterwards.
 */
package com.pelvonia.swing.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Borderの実装です。<br/>
 * 上下及び右側の線を描写し、左側は描写しません。
 */
public class LineBorderEx implements Border {
	/**
	 * The insets match the drawn edges: 1 pixel at top, bottom and right, 0 on the left. The same
	 * Insets instance is returned for every component.
	 */
	private Insets _insets = new Insets(1, 0, 1, 1);
	private Color _color;

	public LineBorderEx(Color color) {
		_color = color;
	}

	/**
	 * Draw border
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color savedColor = g.getColor();

		//-- Draw Top
		g.setColor(_color);
		g.drawLine(x, y, x + width, y);

		//-- Draw Bottom
		g.setColor(_color);
		// y + height - 1 is the last row inside the area; height 20 at y 0 draws on row 19.
		g.drawLine(x, y + height - 1, x + width, y + height - 1);

		//-- Draw Right side
		g.setColor(_color);
		g.drawLine(x + width - 1, y, x + width - 1, y + height);

		g.setColor(savedColor);
	}

	/**
	 * Inset
	 */
	public Insets getBorderInsets(Component c) {
		return _insets;
	}

	/**
	 * Opaque
	 */
	public boolean isBorderOpaque() {
		return true;
	}
}
