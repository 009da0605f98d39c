/*
 * Renders Color values as a swatch filling the cell, framed by a matte border in the row's
 * background or selection color. Other values fall back to the default text rendering.
 */
package com.pelvonia.swing.table;

import com.pelvonia.swing.border.MatteBorder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorCellRenderer extends DefaultTableCellRenderer
{
	private MatteBorder _border = new MatteBorder(2, 5, 2, 5, Color.white);

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (value instanceof Color)
		{
			setText("");
			setOpaque(true);
			setBackground((Color) value);
			Color matteColor = isSelected ? table.getSelectionBackground() : table.getBackground();
			_border.setMatteColor(matteColor);
			setBorder(_border);
			return this;
		}
		// One component paints every cell, so the swatch border is removed before a non-Color
		// value is drawn.
		setBorder(null);
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
