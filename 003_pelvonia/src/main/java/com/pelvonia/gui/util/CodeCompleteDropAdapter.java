/*
 * Lets string drags be dropped onto a completion-enabled component. The dropped text goes through
 * CodeComplete.insertStr, so a drop behaves like choosing a suggestion and can open a new list.
 */
package com.pelvonia.gui.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

public class CodeCompleteDropAdapter extends DropTargetAdapter {

    private CodeComplete _codeComplete;

    public CodeCompleteDropAdapter(CodeComplete cc) {
        _codeComplete = cc;
    }

    /**
     * Only drags offering plain strings are accepted, with the action the source proposed. All
     * other drags are refused while hovering.
     */
    public void dragOver(DropTargetDragEvent dtde) {
        if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            dtde.acceptDrag(dtde.getDropAction());
        } else {
            dtde.rejectDrag();
        }
    }

    public void drop(DropTargetDropEvent dtde) {
        if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                // The drop must be accepted before getTransferData is read. A read failure reports
                // the drop as unsuccessful rather than propagating.
                dtde.acceptDrop(dtde.getDropAction());
                String s = (String) (dtde.getTransferable().getTransferData(DataFlavor.stringFlavor));
                _codeComplete.insertStr(s);
                dtde.dropComplete(true);
            } catch (UnsupportedFlavorException ufe) {
                dtde.dropComplete(false);
            } catch (IOException ioe) {
                dtde.dropComplete(false);
            }
        }
        else {
            // Rejected drops are still reported complete with false, so the drag source is told
            // the transfer did not happen.
            dtde.rejectDrop();
            dtde.dropComplete(false);
        }
    }

}
