/*
 * Callbacks for CategoryPropertyEvent, one each for the PROPERTY_CHANGED, ITEM_ADDED and
 * ITEM_REMOVED cases.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface CategoryPropertyListener extends EventListener {

	public void propertyChanged(CategoryPropertyEvent e);
	public void itemAdded(CategoryPropertyEvent e);
	public void itemRemoved(CategoryPropertyEvent e);
}
