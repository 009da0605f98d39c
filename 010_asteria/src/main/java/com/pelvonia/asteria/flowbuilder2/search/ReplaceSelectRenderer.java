/*
 * Draws the replace column of the results table. A result that cannot be replaced shows "-", a
 * result that has been attempted shows its status text centred, and any other result is passed
 * with its selected flag to the wrapped renderer.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

class ReplaceSelectRenderer extends DefaultTableCellRenderer {

	private TableCellRenderer _renderer;
	
	/**
	 * ReplaceSelectRenderer／コンストラクタ
	 */
	public ReplaceSelectRenderer(TableCellRenderer r) {
		_renderer = r;
		setHorizontalAlignment(SwingConstants.CENTER);
	}
	
	/* (非 Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col) {
		
		String strValue = null;
		
		// The cell value must be a SearchResult, because the cast fails otherwise.
		SearchResult sr = (SearchResult)value;
		if (! sr.isReplaceable()) {
			strValue = "-";
		} else if (sr.getReplaceStatus() != ReplaceStatus.NONE) {
			strValue = sr.getReplaceStatus().getDisplayString(); 
		}
		if (strValue != null) {
			return super.getTableCellRendererComponent(table, 
					strValue, isSelected, hasFocus, row, col);
		}
		return _renderer.getTableCellRendererComponent(table, 
				sr.isSelected(), isSelected, hasFocus, row, col);
	}

}
