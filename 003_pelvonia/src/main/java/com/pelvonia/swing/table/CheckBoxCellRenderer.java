package com.pelvonia.swing.table;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a cell as a centred check box, checked for Boolean.TRUE or the text "true". The border set
 * on the renderer is kept; the colours follow the row's selection.
 */
public class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer
{
	public CheckBoxCellRenderer()
	{
		setHorizontalAlignment(SwingConstants.CENTER);
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		setSelected(value instanceof Boolean ? ((Boolean)value).booleanValue()
			: value != null && Boolean.valueOf(value.toString().trim()).booleanValue());
		setEnabled(table.isEnabled() && table.isCellEditable(row, column));
		return this;
	}
}
