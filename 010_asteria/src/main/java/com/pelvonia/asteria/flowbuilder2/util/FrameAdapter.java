package com.pelvonia.asteria.flowbuilder2.util;

import com.jidesoft.docking.event.DockableFrameAdapter;

/**
 * Listener for the dockable frames of the application windows. Every event is ignored unless a
 * subclass overrides it.
 */
public class FrameAdapter extends DockableFrameAdapter
{
}
