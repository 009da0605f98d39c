/*
 * Shows a stream's properties as an Inspector table backed by a new StreamTableModel. Clearing
 * both focus traversal key sets keeps Tab and Shift-Tab from moving focus out of the table. A
 * click on the top-left cell toggles whether the model is expanded.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.gui.property.inspector.Inspector;

import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.JTable;

class StreamInspector extends Inspector
{
	public StreamInspector(StreamDefinition streamDef)
	{
		super(new StreamTableModel(streamDef));

		this.setFocusTraversalKeys(
			KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
			Collections.EMPTY_SET);

		this.setFocusTraversalKeys(
			KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
			Collections.EMPTY_SET);

		this.setGridColor(UIProfile.TABLE_LINE_COLOR);
		this.setInheritsPopupMenu(true);

		this.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if( ! (e.getSource() instanceof JTable) ) return;
				JTable table = (JTable)e.getSource();

				Point point = e.getPoint();
				// rowAtPoint and columnAtPoint return -1 outside the cells, so only a click inside
				// the first cell matches.
				int rowIndex = table.rowAtPoint(point);
				int colIndex = table.columnAtPoint(point);

				if( rowIndex == 0 && colIndex == 0 )
				{
					StreamTableModel model = (StreamTableModel)table.getModel();
					// With only one real row there is nothing to expand or collapse, so the click
					// is ignored.
					if( model.getRealRowCount() == 1 ) return;
					model.setExpand(!model.isExpand());
				}
			}
		});
	}
}
