/*
 * Wraps a CompoundEdit in an undoable-edit event so that listeners can keep adding edits to it and
 * then close it. Each method casts getEdit() back to CompoundEdit, which holds because the
 * constructor accepts only that type.
 */
package com.pelvonia.gui.undo;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class UndoableEditWithEvent extends UndoableEditEvent {

    public UndoableEditWithEvent(Object source, CompoundEdit e) {
        super(source, e);
    }
    
    /**
     * Adds the edit and ends the compound in one step. After end(), CompoundEdit accepts no
     * further edits.
     */
    public void addEditEnd(UndoableEdit edit) {
        CompoundEdit myEdit = (CompoundEdit)getEdit();
        myEdit.addEdit(edit);
        myEdit.end();
    }

    public void addEdit(UndoableEdit edit) {
        CompoundEdit myEdit = (CompoundEdit)getEdit();
        myEdit.addEdit(edit);
    }

    public void end() {
        CompoundEdit myEdit = (CompoundEdit)getEdit();
        myEdit.end();
    }

}
