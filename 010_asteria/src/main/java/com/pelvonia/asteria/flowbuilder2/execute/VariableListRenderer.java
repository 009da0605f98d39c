/*
 * Renders the cells of VariableListTableModel. A group header row (an Info value) shows its name
 * in bold with an expand/collapse icon sized to the row in the first column and blank cells
 * elsewhere. Other rows use the normal font and no icon.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.util.ExpandIcon;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class VariableListRenderer extends DefaultTableCellRenderer {
	private ExpandIcon _icon = new ExpandIcon();
	/**
	 * Both fonts are taken from the renderer's default font at construction.
	 */
	private Font _normalFont = getFont();
	private Font _boldFont = getFont().deriveFont(Font.BOLD);

	public VariableListRenderer() {
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		boolean bIcon = false;

		if (value instanceof VariableListTableModel.Info) {
			VariableListTableModel.Info info = (VariableListTableModel.Info) value;
			VariableList vl = info.variables;

			value = (column == 0) ? info.name : null;
			bIcon = (column == 0);
			setFont(_boldFont);
			_icon.setIconHeight(table.getRowHeight(row) - 2);
			_icon.setExpand(info.bExpand);
		} else {
			setBackground(table.getBackground());
			setFont(_normalFont);
		}

		Component ret = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

		// The icon is set after the super call fills the text; clearing it otherwise matters
		// because the same renderer component is reused for every cell.
		if (bIcon) {
			setIcon(_icon);
		} else {
			setIcon(null);
		}

		return ret;
	}
}
