/*
 * Gives every SQLBuilderListener callback an empty body, so a subclass overrides only the events
 * it needs.
 */
package com.pelvonia.asteria.sqlbuilder.event;

public abstract class SQLBuilderAdapter implements SQLBuilderListener {
	public void tableAdded(SQLBuilderEvent e) {}
	public void tableRemoved(SQLBuilderEvent e) {}
	public void linkAdded(SQLBuilderEvent e) {}
	public void linkRemoved(SQLBuilderEvent e) {}
	public void distinctChanged(SQLBuilderEvent e) {}
}
