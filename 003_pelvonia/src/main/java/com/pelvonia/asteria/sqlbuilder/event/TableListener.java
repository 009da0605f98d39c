/*
 * Callbacks for columns added to or removed from a Table, each given a TableEvent.
 */
package com.pelvonia.asteria.sqlbuilder.event;

import java.util.EventListener;

public interface TableListener extends EventListener {
	public void columnAdded(TableEvent e);
	
	public void columnRemoved(TableEvent e);
}
