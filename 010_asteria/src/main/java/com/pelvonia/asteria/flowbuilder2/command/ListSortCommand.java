/*
 * Undoes and redoes a reordering of a list by exchanging its contents with a saved snapshot, then
 * calls an optional delegate.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ListSortCommand extends AbstractUndoableEdit {
    private List _list;

    private List _oldList;

    private CommandDelegate _delegate;

    public ListSortCommand(List list, List oldList, CommandDelegate delegate) {
        _list = list;
        _oldList = oldList;
        _delegate = delegate;
    }

    /**
     * Each call exchanges the list's contents with _oldList, so the same step serves undo and
     * redo; a list [a,b] with snapshot [b,a] becomes [b,a], and the snapshot becomes [a,b].
     */
    private void sort() {
        // The copy is taken before clear, which would otherwise lose the current order.
        List temp = new ArrayList(_list);
        // The list is refilled in place, so every holder of this list object sees the change.
        _list.clear();
        _list.addAll(_oldList);
        _oldList = temp;
    }

    public void undo() throws CannotUndoException {
        super.undo();
        sort();
        if (null != _delegate) {
            _delegate.onUndo();
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();
        sort();
        if (null != _delegate) {
            _delegate.onRedo();
        }
    }
}
