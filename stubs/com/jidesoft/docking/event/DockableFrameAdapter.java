/*
 * Stand-in for com.jidesoft.docking.event.DockableFrameAdapter of the commercial JIDE Docking
 * Framework (no registry serves it). Ignores every event; subclasses pick the ones they need.
 */
package com.jidesoft.docking.event;

public class DockableFrameAdapter implements DockableFrameListener {
    public void dockableFrameShown(DockableFrameEvent e) { }
    public void dockableFrameHidden(DockableFrameEvent e) { }
    public void dockableFrameDocked(DockableFrameEvent e) { }
    public void dockableFrameFloating(DockableFrameEvent e) { }
    public void dockableFrameActivated(DockableFrameEvent e) { }
    public void dockableFrameDeactivated(DockableFrameEvent e) { }
}
