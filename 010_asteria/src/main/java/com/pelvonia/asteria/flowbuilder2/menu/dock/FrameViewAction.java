/*
 * Keeps a check-box style action in step with one dockable frame's visibility. Firing it shows a
 * hidden frame or hides a visible one through the frame's docking manager. A frame listener
 * updates the "Selected" property whenever the frame is hidden or shown by any route.
 */
package com.pelvonia.asteria.flowbuilder2.menu.dock;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Check box action that shows or hides a dockable frame.
 */
public class FrameViewAction extends AbstractAction {
    private DockableFrame _frame;

    public FrameViewAction(DockableFrame frame) {
        _frame = frame;
        // Seeds the selected state from the frame's current visibility, because the listener below
        // only reacts to later changes.
        putValue("Selected", !frame.isHidden());
        putValue("MenuItem", "CheckBox");

        _frame.addDockableFrameListener(new DockableFrameAdapter() {
            @Override
            public void dockableFrameHidden(DockableFrameEvent e) {
                putValue("Selected", false);
            }

            @Override
            public void dockableFrameShown(DockableFrameEvent e) {
                putValue("Selected", true);
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        boolean b = _frame.isHidden();
        if (b) _frame.getDockingManager().showFrame(_frame.getKey(), true);
        else _frame.getDockingManager().hideFrame(_frame.getKey());
    }
}
