/*
 * Toggles an ExpandItem's expansion when a click on a table cell falls inside its plus or minus
 * box. It then calls the subclass's tableStructureChanged so the rows can be rebuilt.
 */
package com.pelvonia.swing.table;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

public abstract class ExpandItemMouseListener extends MouseAdapter
{
	public void mouseClicked(MouseEvent e)
	{
		if (!(e.getSource() instanceof JTable)) return;
		JTable table = (JTable) e.getSource();
		Point p = e.getPoint();
		int colIndex = table.columnAtPoint(p);
		int rowIndex = table.rowAtPoint(p);
		if (rowIndex < 0 || colIndex < 0) return;
		Object o = table.getValueAt(rowIndex, colIndex);
		if (!(o instanceof ExpandItem)) return;
		ExpandItem item = (ExpandItem) o;
		if (!item.hasChildren())
			return;
		// The box rectangle is relative to the cell, so it is shifted by the cell's origin before
		// being tested against the table-space click point.
		Rectangle r = ExpandItemRenderer.getExpansionRect(item.getDepth(), table.getRowHeight(rowIndex));
		Rectangle cellRect = table.getCellRect(rowIndex, colIndex, false);
		r.x += cellRect.x;
		r.y += cellRect.y;
		if (r.contains(p))
		{
			item.setExpand(!item.isExpand());
			tableStructureChanged();
		}
	}

	protected abstract void tableStructureChanged();
}
