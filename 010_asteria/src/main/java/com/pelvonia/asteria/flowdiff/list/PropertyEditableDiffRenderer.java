/*
 * List cell renderer that colours each PropertyEditableDiff by status (added, deleted, modified,
 * otherwise unchanged), using the same colours as the diff list check boxes.
 */
package com.pelvonia.asteria.flowdiff.list;

import com.pelvonia.asteria.flowdiff.DiffConstants;
import com.pelvonia.asteria.flowdiff.diff.PropertyEditableDiff;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class PropertyEditableDiffRenderer extends DefaultListCellRenderer 
{
	public Component getListCellRendererComponent(
		JList list, 
		Object value, 
		int index, 
		boolean isSelected, 
		boolean cellHasFocus) 
	{
		// The superclass sets text and selection colours first, and setForeground then overrides
		// the text colour, so the status colour shows even on a selected row.
		Component ret = super.getListCellRendererComponent(
			list, value, index, isSelected, cellHasFocus);
		
		// Values of any other type keep the default rendering.
		if (value instanceof PropertyEditableDiff)
		{
			PropertyEditableDiff diff = (PropertyEditableDiff)value;
			Color c = null;
			if (diff.isAdded())
				c = DiffConstants.COLOR_ADD;
			else if (diff.isDeleted())
				c = DiffConstants.COLOR_DELETE;
			else if (diff.isModified())
				c = DiffConstants.COLOR_CHANGE;
			else
				c = DiffConstants.COLOR_NO_CHANGE;
			setForeground(c);
		}  

		return ret;
	}
}
