/*
 * Listener told when a property group is expanded or collapsed.
 */
package com.pelvonia.gui.property.event;

import java.util.EventListener;

public interface PropertyGroupListener extends EventListener {
    void onExpand(PropertyGroupEvent event);
    
    void onCollapse(PropertyGroupEvent event);
}
