/*
 * A pair of callbacks for changes to a ColumnList. Each receives a ColumnListEvent holding the
 * column and its index.
 */
package com.pelvonia.asteria.sqlbuilder.event;

import java.util.EventListener;

public interface ColumnListListener extends EventListener {
	public void columnAdded(ColumnListEvent e);
	
	public void columnRemoved(ColumnListEvent e);
}
