/*
 * Paints a 10-pixel cross with an antialiased 2-pixel stroke in the given colour, or in grey when
 * the component it is painted on is disabled. createCloseButton puts a dark grey one on a
 * transparent button that has no border and cannot take focus.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A small "x" mark, used on close buttons of tabs and balloons and as an error mark.
 */
public class CloseIcon implements Icon {

	private static final int SIZE = 10;

	private Color _color;

	public CloseIcon() {
		this(Color.DARK_GRAY);
	}

	public CloseIcon(Color color) {
		_color = color;
	}

	public static Icon createIcon(Color color) {
		return new CloseIcon(color);
	}

	/**
	 * A borderless, unfocusable button sized to the icon.
	 */
	public static JButton createCloseButton() {
		CloseIcon icon = new CloseIcon();
		JButton btn = new JButton(icon);
		btn.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		btn.setContentAreaFilled(false);
		btn.setFocusable(false);
		// 10 + 4 gives 14 pixels each way, which makes room for the 2-pixel empty border on every
		// side.
		btn.setPreferredSize(new Dimension(icon.getIconWidth() + 4, icon.getIconHeight() + 4));
		return btn;
	}

	public int getIconWidth() {
		return SIZE;
	}

	public int getIconHeight() {
		return SIZE;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Drawing on a copy keeps the stroke, hint and colour off the caller's Graphics; the copy
		// is disposed in finally.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(new BasicStroke(2f));
			// A null component counts as enabled.
			g2.setColor(c != null && !c.isEnabled() ? Color.GRAY : _color);
			// Runs from (x+2, y+2) to (x+7, y+7), inset so the 2-pixel stroke stays inside the
			// 10-pixel box; the next line mirrors it.
			g2.drawLine(x + 2, y + 2, x + SIZE - 3, y + SIZE - 3);
			g2.drawLine(x + SIZE - 3, y + 2, x + 2, y + SIZE - 3);
		} finally {
			g2.dispose();
		}
	}
}
