/*
 * Renders list entries that are Column objects as the owning table name, a dot and the column
 * name, for example ORDERS.ID; any other value renders unchanged.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Column;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class ColumnListCellRenderer extends DefaultListCellRenderer
{
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
	{
		if(value instanceof Column)
		{
			Column c = (Column)value;
			value = c.getTable().getName() + '.' + c.getName();
		}
		return super.getListCellRendererComponent(list, value, index,
				isSelected, cellHasFocus);
	}

}
