/*
 * Keeps a JTable's cell editor from clashing with undo. On undo, redo or reverse it cancels any
 * edit in progress, discarding the editor's pending value instead of committing it over the
 * restored data; adding an edit or resetting the check point needs no action.
 */
package com.pelvonia.gui.util;

import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;

import javax.swing.JTable;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.TableCellEditor;

public class UndoManagerListenerForTable implements UndoManagerListener {

    private JTable _table;

    public UndoManagerListenerForTable(JTable table) {
        _table = table;
    }

    public void onAddEdit(UndoableEditEvent e) {
        // 何もしない
    }

    public void onUndo(UndoableEditEvent e) {
        onUndoableEditEvent(e);
    }

    public void onRedo(UndoableEditEvent e) {
        onUndoableEditEvent(e);
    }

    public void onReverse(UndoableEditEvent e) {
        onUndoableEditEvent(e);
    }

    public void onResetCheckPoint(UndoManagerEvent e) {
        // 何もしない
    }

    private void onUndoableEditEvent(UndoableEditEvent e) {
        // getCellEditor returns null when no cell is being edited, so only an active edit is
        // cancelled.
        TableCellEditor editor = _table.getCellEditor();
        if (editor != null) {
            editor.cancelCellEditing();
        }
    }

}
