/*
 * Callbacks that an SQLBuilder's observers receive for table, link and distinct changes.
 * SQLBuilderAdapter gives all five of them empty defaults.
 */
package com.pelvonia.asteria.sqlbuilder.event;

import java.util.EventListener;

public interface SQLBuilderListener extends EventListener {
	public void tableAdded(SQLBuilderEvent e);
	
	public void tableRemoved(SQLBuilderEvent e);
	
	public void linkAdded(SQLBuilderEvent e);
	
	public void linkRemoved(SQLBuilderEvent e);
	
	public void distinctChanged(SQLBuilderEvent e);
}
