/*
 * Stand-in for com.jidesoft.docking.DockContext of the commercial JIDE Docking Framework (no
 * registry serves it). Holds where a DockableFrame starts out: its mode, side and index.
 */
package com.jidesoft.docking;

public class DockContext {
    public static final int STATE_HIDDEN = 0;
    public static final int STATE_FLOATING = 1;
    public static final int STATE_AUTOHIDE = 2;
    public static final int STATE_FRAMEDOCKED = 4;

    public static final int DOCK_SIDE_NORTH = 1;
    public static final int DOCK_SIDE_SOUTH = 2;
    public static final int DOCK_SIDE_EAST = 4;
    public static final int DOCK_SIDE_WEST = 8;

    private int _initMode = STATE_FRAMEDOCKED;
    private int _initSide = DOCK_SIDE_WEST;
    private int _initIndex = 0;
    /** The frame this context belongs to; null for a context made on its own. */
    private DockableFrame _frame;

    public DockContext() {
    }

    DockContext(DockableFrame frame) {
        _frame = frame;
    }

    public int getInitMode() { return _initMode; }
    public void setInitMode(int mode) { _initMode = mode; }
    public int getInitSide() { return _initSide; }
    public void setInitSide(int side) { _initSide = side; }
    public int getInitIndex() { return _initIndex; }
    public void setInitIndex(int index) { _initIndex = index; }

    /** The side the frame is docked at; frames stay at the side they started on. */
    public int getCurrentDockSide() { return _frame != null ? _frame.getCurrentDockSide() : _initSide; }
    public boolean isDocked() { return _frame != null && _frame.isDocked(); }
}
