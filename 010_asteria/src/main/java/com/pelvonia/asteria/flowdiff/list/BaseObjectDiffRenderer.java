package com.pelvonia.asteria.flowdiff.list;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;

import java.awt.Component;

import javax.swing.JList;

/**
 * Shows each object diff with the icon and name of its newer object, coloured by its diff state
 * as PropertyEditableDiffRenderer does.
 */
public class BaseObjectDiffRenderer extends PropertyEditableDiffRenderer
{
	public Component getListCellRendererComponent(
		JList list, 
		Object value, 
		int index, 
		boolean isSelected, 
		boolean cellHasFocus) 
	{
		Component ret = super.getListCellRendererComponent(
			list, value, index, isSelected, cellHasFocus);

		if (value instanceof BaseObjectDiff)
		{
			BaseObjectDiff diff = (BaseObjectDiff)value;
			BaseObject obj = diff.getNewerObject();
			setText(diff.getNewerName());
			setIcon(obj == null ? null : obj.getIcon());
		}

		return ret;
	}
}
