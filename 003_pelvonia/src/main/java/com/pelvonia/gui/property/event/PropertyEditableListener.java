package com.pelvonia.gui.property.event;

import java.util.EventListener;

/**
 * AbstractPropertyEditable picks which method to call from the event id.
 */
public interface PropertyEditableListener extends EventListener {
    /**
     * Called when value is changed.
     * @param event property change event
     */
    void valueChanged(PropertyEditableEvent event);
    
    /**
     * Called when structure is changed(e.g. properties are added or removed).
     * @param event property change event
     */
    void structureChanged(PropertyEditableEvent event);
}
