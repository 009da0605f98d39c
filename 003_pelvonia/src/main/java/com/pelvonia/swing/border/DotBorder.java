package com.pelvonia.swing.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Borderの実装です。<br/>
 * 点線の矩形を描写します。線は1ピクセルおきの点で、余白は全辺とも指定の幅です。
 */
public class DotBorder implements Border {
	private Color _color;
	private int _thickness;

	public DotBorder(Color color, int thickness) {
		_color = color;
		_thickness = thickness;
	}

	/**
	 * Draw border
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Restored at the end so the caller's Graphics keeps its color.
		Color savedColor = g.getColor();
		g.setColor(_color);
		int right = x + width - 1;
		int bottom = y + height - 1;
		for (int i = 0; i < _thickness; i++) {
			for (int px = x + i; px <= right - i; px += 2) {
				g.drawLine(px, y + i, px, y + i);
				g.drawLine(px, bottom - i, px, bottom - i);
			}
			for (int py = y + i; py <= bottom - i; py += 2) {
				g.drawLine(x + i, py, x + i, py);
				g.drawLine(right - i, py, right - i, py);
			}
		}
		g.setColor(savedColor);
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(_thickness, _thickness, _thickness, _thickness);
	}

	public boolean isBorderOpaque() {
		return false;
	}
}
