/*
 * Records the insertion of an object at an index, so undo removes it and redo inserts it there
 * again; an optional delegate is notified after each step.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ListAddCommand extends AbstractUndoableEdit {
    private List _list;

    private Object _object;

    private int _index;

    private CommandDelegate _delegate;

    public ListAddCommand(List list, Object object, int idx) {
        this(list, object, idx, null);
    }

    public ListAddCommand(List list, Object object, int idx, CommandDelegate delegate) {
        _list = list;
        _object = object;
        _index = idx;
        _delegate = delegate;
    }

    public void undo() throws CannotUndoException {
        super.undo();
        // remove(Object) drops the first element equal to the object, which can sit at a different
        // index than _index.
        _list.remove(_object);
        if (_delegate != null) {
            // The delegate runs after the list has changed; a null delegate is skipped.
            _delegate.onUndo();
        }
    }

    public void redo() throws CannotRedoException {
        super.redo();
        _list.add(_index, _object);
        if (_delegate != null) {
            _delegate.onRedo();
        }
    }
}
