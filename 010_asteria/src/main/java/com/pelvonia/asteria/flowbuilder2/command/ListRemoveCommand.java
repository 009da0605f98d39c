/*
 * Records the removal of an object from an index, so undo puts it back at that index and redo
 * removes it again; an optional delegate is notified after each step.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ListRemoveCommand extends AbstractUndoableEdit {
    private List _list;

    private Object _object;

    private int _index;

    private CommandDelegate _delegate;

    public ListRemoveCommand(List list, Object object, int idx) {
        this(list, object, idx, null);
    }

    public ListRemoveCommand(List list, Object object, int idx, CommandDelegate delegate) {
        _list = list;
        _object = object;
        _index = idx;
        _delegate = delegate;
    }

    public void undo() throws CannotUndoException {
        super.undo();
        // Reinserts at the saved position, shifting later elements up by one.
        _list.add(_index, _object);
        if (_delegate != null) {
            _delegate.onUndo();
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();
        // Because _index is an int, this calls remove by position, not remove by object, so
        // whatever element is now at that index is removed.
        _list.remove(_index);
        if (_delegate != null) {
            _delegate.onRedo();
        }
    }
}
