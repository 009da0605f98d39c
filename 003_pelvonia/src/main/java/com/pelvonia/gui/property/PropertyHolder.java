/*
 * Named container of properties, with lookup by name, iteration, counting, adding and removing.
 */
package com.pelvonia.gui.property;

import java.util.Iterator;

public interface PropertyHolder {
	String getName();

	Property getProperty(String name);

	Iterator getProperties();

	int getPropertyCount();

	void addProperty(Property prop);

	void removeProperty(Property prop);
}
