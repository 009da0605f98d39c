/*
 * Scroll pane that shows a FileTableModel in a sortable table with a tooltip for each cell.
 * Sorting column 0 uses the FileTableModel itself as the Comparator; for every other column
 * getComparator returns null.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.repository.FileInfo;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableScrollPane;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.TableModel;

class TableScrollPaneEx extends TableScrollPane
{
	public TableScrollPaneEx(FileTableModel model) 
	{
		super(
			new SortableTableModel(model) {
				protected Comparator getComparator(int col) 
				{
					if (col == 0) {
						// The cast requires the wrapped model to implement Comparator; otherwise
						// sorting this column throws ClassCastException.
						return (Comparator)this.getActualModel();
					} else {
						return null;
					}
				}
			},
			true);
	}
		
	/*
	 * @see com.jidesoft.grid.TableScrollPane#createTable(javax.swing.table.TableModel, boolean)
	 */
	protected JTable createTable(TableModel model, boolean sortable) 
	{
		return new SortableTable(model) {
			public String getToolTipText(MouseEvent e) 
			{
				Point p = e.getPoint();
				int row = this.rowAtPoint(p);
				int col = this.columnAtPoint(p);
				// rowAtPoint and columnAtPoint return -1 when the mouse is outside every cell, and
				// then no tooltip is shown.
				if (row != -1 && col != -1) {
				} else {
					return null;
				}
				Object o = this.getValueAt(row, col);
				// A FileInfo cell shows only its name, any other value shows its text, and an
				// empty cell shows no tooltip.
				if (o instanceof FileInfo) {
					return ((FileInfo)o).getName();
				} else if (o != null){
					return o.toString();
				} else {
					return null;
				}
			}
		};
	}
}
