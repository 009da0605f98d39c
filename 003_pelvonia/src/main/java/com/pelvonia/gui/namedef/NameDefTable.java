/*
 * Shows a NameDefList as a one-column table of collapsible category headers and check-box entries.
 * A mouse click is mapped to the row's object through the model. Clicking a header flips its
 * expanded flag, and clicking an editable entry flips its selected flag. Tooltips use the same
 * lookup, and every cell is drawn by one shared renderer.
 */
package com.pelvonia.gui.namedef;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class NameDefTable extends JTable {
	/**
	 * Static, so every table instance shares one renderer and its one check box; this relies on
	 * Swing painting on a single thread.
	 */
	private static final TableCellRenderer RENDERER = new NameDefRenderer(); 
	
	public NameDefTable(NameDefList list) {
		super(new NameDefTableModel(list));
		
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				NameDefTableModel model = (NameDefTableModel)getModel();
				Object o = getObjectByMousePoint(e);
				if (o instanceof CategoryInfo) {
					CategoryInfo info = (CategoryInfo)o;
					info.setExpand(!info.isExpand());
					// A full data-change event is needed because expanding or collapsing changes
					// the row count and shifts every row below.
					model.fireTableDataChanged();
				} else if (o != null) {
					NameDef def = (NameDef)o;
					if (def.isEditable()) {
						def.setSelected(!def.isSelected());
						int row = rowAtPoint(e.getPoint());
						// Only this row's look changes, so a single-row update is enough.
						model.fireTableRowsUpdated(row, row);
					}
				}
			}
		});
	}
	
	private Object getObjectByMousePoint(MouseEvent e) {
		// Returns null for events from other components, so the listener and tooltip ignore them.
		if (e.getSource() != this) return null;
		Point p = e.getPoint();
		int row = rowAtPoint(p);
		if (row == -1) return null;
		NameDefTableModel model = (NameDefTableModel)getModel();
		return model.getValueAt(row, 0);
	}
	
	public String getToolTipText(MouseEvent e) {
		Object o = this.getObjectByMousePoint(e);
		String ret = null;
		
		if (o instanceof CategoryInfo) {
			ret = ((CategoryInfo)o).getCategory();
		} else if (o != null) {
			NameDef def = (NameDef)o;
			ret = def.getDescription();
			// Falls back to the display name when no description is set.
			if (ret == null) ret = def.getDisplayName();
		}
		
		return ret;
	}
	
	public TableCellRenderer getCellRenderer(int row, int column) {
		return RENDERER;
	}
}
