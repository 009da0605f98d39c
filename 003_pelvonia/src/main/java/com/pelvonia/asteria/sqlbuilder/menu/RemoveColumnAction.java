/*
 * Removes one column phrase from a column list and returns a ColumnListCommand holding the column
 * and its former index so the removal can be undone. MoveColumnAction calls doAction directly and
 * bundles the result itself.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.command.ColumnListCommand;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.ColumnPhrase;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.UndoableEdit;

/**
 * 컬럼을 Column List에서 제거하는 작업을 한다.
 */
public class RemoveColumnAction extends UndoableAction {
    private ColumnPhrase _column;
    private ColumnList  _list;

    public RemoveColumnAction(UndoManager um, ColumnPhrase col, ColumnList list) {
        super(um);
        putValue(Action.NAME, Resource.getString("Menu.REMOVE"));
        _column = col;
        _list = list;
        // The action is enabled only while the column is currently in the list.
        setEnabled(_list.indexOf(_column) >= 0);
    }
    /**
     * 직접 액션을 수행한다.
     */
    public void actionPerformed(ActionEvent e) {
        if (_column == null) return;
        undoableEditHappened(doAction());
    }
    /**
     * 실제 요청을 수행한다.
     */
    public UndoableEdit doAction() {
        // The index is read before removal, while the column still has a position, so the command
        // can put it back in the same place.
        int idx = _list.indexOf(_column);
        _list.removeColumn(_column);
        return new ColumnListCommand(_list, _column, idx, false);
    }
}
