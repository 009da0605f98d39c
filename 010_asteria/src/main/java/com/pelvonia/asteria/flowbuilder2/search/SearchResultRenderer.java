/*
 * Draws result cells as text and puts an icon in the container and item name columns: project and
 * flow icons for project results, function library and function icons otherwise.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class SearchResultRenderer extends DefaultTableCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		Icon icon = null;
		//プロジェクト・プロジェクト名、またはフロー・フロー名のカラムにアイコンを描画
		if (col <= 3) {
			SearchResultTableModel model = (SearchResultTableModel)table.getModel();
			// In replace mode the check box column shifts every index by one, e.g. column 3
			// becomes 2 and gets the flow or function icon.
			if (model.isReplaceMode()) {
				col--;
			}
			if (col == 1 || col == 2) {
				SearchResult result = model.getValueAt(row);
				if (result.isProject()) {
					icon = (col == 1)? IconConstants.PROJECT_CLOSE : IconConstants.FLOW16;
				}
				else {
					icon = (col == 1)? IconConstants.FUNCTIONLIB_CLOSE : IconConstants.FUNCTION16;
				}
			}
		}
		// The icon is cleared for all other cells because the one renderer instance is reused for
		// every cell.
		setIcon(icon);
		return this;
	}
}
