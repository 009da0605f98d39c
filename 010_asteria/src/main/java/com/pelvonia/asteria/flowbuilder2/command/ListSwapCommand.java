package com.pelvonia.asteria.flowbuilder2.command;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoes and redoes an exchange of two list positions. The swap is its own inverse, so undo and
 * redo run the same step and then notify an optional delegate.
 */
public class ListSwapCommand extends AbstractUndoableEdit {
    private List _list;

    private int _index1;

    private int _index2;

    private CommandDelegate _delegate;

    public ListSwapCommand(List list, int index1, int index2) {
        this(list, index1, index2, null);
    }

    public ListSwapCommand(List list, int index1, int index2, CommandDelegate delegate) {
        _list = list;
        _index1 = index1;
        _index2 = index2;
        _delegate = delegate;
    }

    /**
     * On [a,b,c] with indices 0 and 2, the list becomes [c,b,a]; equal indices leave it unchanged.
     */
    private void swap() {
        // Both elements are read before either set, so neither value is lost.
        Object o1 = _list.get(_index1);
        Object o2 = _list.get(_index2);

        _list.set(_index1, o2);
        _list.set(_index2, o1);
    }

    public void undo() throws CannotUndoException {
        super.undo();
        // Repeating the swap restores the previous order.
        swap();
        if (_delegate != null) {
            _delegate.onUndo();
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();
        swap();
        if (_delegate != null) {
            _delegate.onRedo();
        }
    }
}
