/*
 * Exposes a PropertyEditable through a single getter.
 */
package com.pelvonia.gui.property.inspector;

public interface PropertyEditableProvider{
	PropertyEditable getPropertyEditable();
}
