/*
 * Event that a PropertyEditable raises about itself, tagged VALUE_CHANGED or STRUCTURE_CHANGED;
 * for value changes it can wrap a PropertyChangeEvent, and the property and value getters read
 * through that event.
 */
package com.pelvonia.gui.property.event;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.util.EventObject;

public class PropertyEditableEvent extends EventObject {
    public static final int VALUE_CHANGED = 1;
    public static final int STRUCTURE_CHANGED = 2;
    
    private int _id;
    private PropertyChangeEvent _pcEvent = null;
    
    /**
     * Created with only an id, the event carries no property change, so getProperty, getOldValue
     * and getNewValue all return null.
     */
    public PropertyEditableEvent(PropertyEditable pe, int id) {
        super(pe);
        _id = id;
    }
    
    /**
     * Wrapping a property change always tags the event VALUE_CHANGED.
     */
    public PropertyEditableEvent(PropertyEditable pe, PropertyChangeEvent e) {
        super(pe);
        _id = VALUE_CHANGED;
        _pcEvent = e;
    }
    
    public PropertyEditable getPropertyEditable() {
        return (PropertyEditable) getSource();
    }
    
    public PropertyChangeEvent getPropertyChangeEvent() {
        return _pcEvent;
    }
    
    public int getId() {
        return _id;
    }
    
    public Property getProperty() {
        return _pcEvent != null ? _pcEvent.getProperty() : null;
    }
    
    public Object getOldValue() {
        return _pcEvent != null ? _pcEvent.getOldValue() : null;
    }
    
    public Object getNewValue() {
        return _pcEvent != null ? _pcEvent.getNewValue() : null;
    }
}
