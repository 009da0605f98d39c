/*
 * Stand-in for com.jidesoft.docking.event.DockableFrameEvent of the commercial JIDE Docking
 * Framework (no registry serves it). Tells a listener what happened to a DockableFrame.
 */
package com.jidesoft.docking.event;

import java.awt.AWTEvent;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;

public class DockableFrameEvent extends AWTEvent {
    public static final int DOCKABLE_FRAME_SHOWN = 4100;
    public static final int DOCKABLE_FRAME_HIDDEN = 4101;
    public static final int DOCKABLE_FRAME_DOCKED = 4102;
    public static final int DOCKABLE_FRAME_FLOATING = 4103;
    public static final int DOCKABLE_FRAME_ACTIVATED = 4104;
    public static final int DOCKABLE_FRAME_DEACTIVATED = 4105;

    public DockableFrameEvent(DockableFrame source, int id) {
        super(source, id);
    }

    public DockableFrame getDockableFrame() {
        return (DockableFrame)getSource();
    }

    public DockingManager getDockingManager() {
        return getDockableFrame().getDockingManager();
    }
}
