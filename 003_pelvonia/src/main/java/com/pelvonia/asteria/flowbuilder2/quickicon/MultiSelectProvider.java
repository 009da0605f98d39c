/*
 * Supplies the quick icon items and menu for a multiple selection: a copy item only when
 * visibleCopy is true, then a delete item in every case.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon;

import com.pelvonia.asteria.flowbuilder2.quickicon.menu.Menu;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.MultiSelectionQuickIconMenu;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class MultiSelectProvider implements QuickIconProvider
{
	private List<QuickIconItem> _items = new ArrayList<QuickIconItem>();
	
	public MultiSelectProvider(Point point, boolean visibleCopy)
	{
		if (visibleCopy)
		{
			_items.add(new QuickIconItem(QuickIcon.COPY_ICON, QuickIcon.ActionType.Copy, UI.LABEL_COPY, Color.blue));
		}
		_items.add(new QuickIconItem(QuickIcon.DELETE_ICON, QuickIcon.ActionType.Delete, UI.LABEL_DELETE, Color.red));
	}
	
	/* QuickIconProvider Implement */
	public List<QuickIconItem> getQuickIconItems()
	{
		// Each call returns the same list, so a caller that changes it changes this provider.
		return _items;
	}
	
	/* QuickIconProvider Implement */
	public Menu getQuickIconMenu(Point point, JPanel panel, int itemCount)
	{
		// MultiSelectionQuickIconMenu builds the layout from the given item count.
		return MultiSelectionQuickIconMenu.newInstance(point, panel, itemCount);
	}
}
