/*
 * Stand-in for com.jidesoft.docking.event.DockableFrameListener of the commercial JIDE Docking
 * Framework (no registry serves it).
 */
package com.jidesoft.docking.event;

import java.util.EventListener;

public interface DockableFrameListener extends EventListener {
    void dockableFrameShown(DockableFrameEvent e);
    void dockableFrameHidden(DockableFrameEvent e);
    void dockableFrameDocked(DockableFrameEvent e);
    void dockableFrameFloating(DockableFrameEvent e);
    void dockableFrameActivated(DockableFrameEvent e);
    void dockableFrameDeactivated(DockableFrameEvent e);
}
