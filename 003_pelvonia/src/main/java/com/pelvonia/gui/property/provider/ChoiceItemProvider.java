/*
 * Supplies the values a property can be chosen from and how each value is displayed.
 */
package com.pelvonia.gui.property.provider;

import com.pelvonia.gui.util.DisplayNameProvider;

public interface ChoiceItemProvider {
	public Object[] getChoiceItems();
	public DisplayNameProvider getChoiceItemDisplayNameProvider();
	
	public boolean isChoiceOnly();
}
