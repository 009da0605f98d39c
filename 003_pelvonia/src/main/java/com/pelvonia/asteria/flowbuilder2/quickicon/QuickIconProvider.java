/*
 * Contract for supplying quick icon items and a menu that lays them out for a given count.
 */
package com.pelvonia.asteria.flowbuilder2.quickicon;

import com.pelvonia.asteria.flowbuilder2.quickicon.menu.Menu;

import java.awt.Point;
import java.util.List;

import javax.swing.JPanel;

public interface QuickIconProvider 
{
	public List<QuickIconItem> getQuickIconItems();
	public Menu getQuickIconMenu( Point point, JPanel panel, int itemCount );
}
