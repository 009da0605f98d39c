/*
 * Undoes and redoes a change in the number of sub-connectors in a function's first output
 * connector set, using a list of the connectors that were added or removed. process adds the
 * listed connectors when moving to a higher count and removes them otherwise, then rebuilds draw
 * info and notifies listeners. check guards each direction against the set's current state. The
 * canUndo and canRedo overrides call it, and AbstractUndoableEdit consults them before undo or
 * redo runs.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionOutputConnector;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class FunctionOutputCommand extends AbstractUndoableEdit {
    private Function _function;
    private int _oldCount;
    private int _newCount;
    private List _list;

    public FunctionOutputCommand(Function function, int oldCount, int newCount, List list) {
        _function = function;
        _oldCount = oldCount;
        _newCount = newCount;
        _list = list;
    }

    public void undo() throws CannotUndoException {
        super.undo();
        // The arguments are swapped relative to redo, so the same process call goes the other way.
        process(_newCount, _oldCount);
    }

    public void redo() throws CannotRedoException {
        super.redo();
        process(_oldCount, _newCount);
    }

    private void process(int oldCount, int newCount) {
        ConnectorSet cs = _function.getOutputConnectorSet(0);
        // Equal counts fall into the removal branch.
        if (oldCount < newCount) {
            for (int i = 0; i < _list.size(); i++) {
                FunctionOutputConnector con = (FunctionOutputConnector) _list.get(i);
                cs.addSubConnector(con);
            }
        } else {
            // Removal walks the list backwards, the reverse of the order in which the connectors
            // are added.
            for (int i = _list.size() - 1; i >= 0; i--) {
                FunctionOutputConnector con = (FunctionOutputConnector) _list.get(i);
                cs.removeSubConnector(con);
            }
        }

        _function.setupDrawInfo();
        _function.fireStateChanged();
    }

    public boolean canUndo() {
        return check(_newCount, _oldCount);
    }

    public boolean canRedo() {
        return check(_oldCount, _newCount);
    }

    /**
     * With old 2, new 4 and two listed connectors, redo needs a count of 2 with neither connector
     * present, and undo needs a count of 4 with both present and unlinked.
     */
    private boolean check(int oldCount, int newCount) {
        ConnectorSet cs = _function.getOutputConnectorSet(0);

        // Any mismatch with the expected starting count refuses the step.
        if (cs.getConnectorCount() != oldCount) {
            return false;
        }
        if (oldCount < newCount) {
            for (int i = 0; i < _list.size(); i++) {
                FunctionOutputConnector con = (FunctionOutputConnector) _list.get(i);
                if (cs.indexOfSubConnector(con) != -1) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < _list.size(); i++) {
                FunctionOutputConnector con = (FunctionOutputConnector) _list.get(i);
                if (cs.indexOfSubConnector(con) == -1) {
                    return false;
                }
                // A connector that still has links blocks removal.
                if (con.getLinkCount() > 0) {
                    return false;
                }
            }
        }

        return true;
    }
}
