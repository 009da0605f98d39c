/*
 * Event whose source is a PropertyGroup, handed back cast by getPropertyGroup.
 */
package com.pelvonia.gui.property.event;

import com.pelvonia.gui.property.PropertyGroup;

import java.util.EventObject;

public class PropertyGroupEvent extends EventObject {
    public PropertyGroupEvent(PropertyGroup group) {
        super(group);
    }
    
    public PropertyGroup getPropertyGroup() {
        return (PropertyGroup) getSource();
    }
}
