package com.pelvonia.gui.util;

import java.awt.Cursor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

/**
 * Drag source listener that shows the cursor of the drop action the target would take: copy,
 * move or link, or no-drop when the target accepts none. Subclasses override single events.
 */
public class DefaultDragSourceListener implements DragSourceListener {

    public void dragEnter(DragSourceDragEvent dsde) {
        updateCursor(dsde);
    }

    public void dragOver(DragSourceDragEvent dsde) {
        updateCursor(dsde);
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
        updateCursor(dsde);
    }

    public void dragExit(DragSourceEvent dse) {
        dse.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

    private void updateCursor(DragSourceDragEvent dsde) {
        int action = dsde.getDropAction();
        Cursor cursor;
        if ((action & DnDConstants.ACTION_COPY) != 0) {
            cursor = DragSource.DefaultCopyDrop;
        } else if ((action & DnDConstants.ACTION_MOVE) != 0) {
            cursor = DragSource.DefaultMoveDrop;
        } else if ((action & DnDConstants.ACTION_LINK) != 0) {
            cursor = DragSource.DefaultLinkDrop;
        } else {
            cursor = DragSource.DefaultCopyNoDrop;
        }
        dsde.getDragSourceContext().setCursor(cursor);
    }
}
