/*
 * Removes from a column list every select column that belongs to one table. The result is one
 * CompoundEdit holding a ColumnListCommand for each removed column. The action is enabled only for
 * a non-null table whose type is 1.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.command.ColumnListCommand;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.SelectColumn;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * 테이블에 포함된 모든 컬럼을 컬럼 목록에서 제거하는 작업
 */
public class RemoveAllColumnAction extends UndoableAction {
    private Table       _table;
    private ColumnList  _list;

    public RemoveAllColumnAction(UndoManager um, Table table, ColumnList list) {
        super(um);
        putValue(Action.NAME, Resource.getString("Menu.REMOVE_ALL_SELECT"));
        _table = table;
        _list = list;
        setEnabled(_table != null && _table.getType() == 1);
    }

    public void actionPerformed(ActionEvent e) {
        if (_table == null) return;
        undoableEditHappened(doAction());
    }
    /**
     * 실제 요청을 수행한다.
     */
    public UndoableEdit doAction() {
        CompoundEdit ce = null;
        // Iterating from the end means a removal does not shift the indices still to be visited.
        // Each recorded i is the column's position at its removal; in [a1, b, a2], a2 is recorded
        // at 2 and then a1 at 0.
        for (int i = _list.size()-1; i >= 0; i--) {
            // The cast requires every entry in this list to be a SelectColumn; any other type
            // throws ClassCastException.
            SelectColumn col = (SelectColumn) _list.getColumn(i);
            // Tables are compared by identity, so only columns holding this exact Table object are
            // removed.
            if (col.getTable() == _table) {
                _list.removeColumn(col);
                if (ce == null) {
                    ce = new CompoundEdit();
                }
                ce.addEdit(new ColumnListCommand(_list, col, i, false));
            }
        }
        if (ce != null) ce.end();
        // Returns null when no column matched, and actionPerformed passes that on as it is.
        return ce;
    }
        
}
