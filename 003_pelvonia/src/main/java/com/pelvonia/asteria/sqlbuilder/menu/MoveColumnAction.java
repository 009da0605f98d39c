/*
 * Moves one column phrase up or down by one place in a column list as a single undoable step. The
 * move is a removal followed by an insertion at the neighbouring index, built by the remove and
 * add column actions. Both edits are wrapped in one CompoundEdit. Enablement is computed in the
 * constructor from the column's position and rechecked before each move.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.ColumnPhrase;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.CompoundEdit;

/**
 * 컬럼 위치를 이동시키는 Action.
 */
public class MoveColumnAction extends UndoableAction {
    private ColumnPhrase    _column;
    private ColumnList      _list;
    private boolean         _bUp;

    public MoveColumnAction(UndoManager um, ColumnList list, ColumnPhrase col, boolean bUp) {
        super(um);
        putValue(Action.NAME, Resource.getString(bUp ? "Menu.MOVE_UP" : "Menu.MOVE_DOWN"));

        _list = list;
        _column = col;
        _bUp = bUp;
        setEnabled(calcEnabled());
    }

    /**
     * Up needs an index above 0, and down needs a following element; in a list of 3, the column at
     * index 2 cannot move down. A column that is not in the list disables both directions.
     */
    private boolean calcEnabled() {
        int idx = _list.indexOf(_column);
        if (idx < 0) return false;
        if (_bUp)   return idx > 0;
        return idx+1 < _list.size();
    }

    public void actionPerformed(ActionEvent e) {
        doAction(e);
    }

    /**
     * 컬럼을 이동시키고, 그것이 가능하다면 이동후의 인덱스를 리턴한다.
     * @param e     Menu Event
     * @return      이동이 가능하다면 이동 후의 위치, 그렇지 않은 경우는 -1.
     */
    public int doAction(ActionEvent e) {
        // Rechecked because the list may have changed since construction; -1 tells a direct caller
        // that no move happened.
        if (!calcEnabled()) return -1;

        int idx = _list.indexOf(_column);
        // The target comes from the index before removal. In [A,B,C], moving B down gives idx 2:
        // removal leaves [A,C] and insertion at 2 gives [A,C,B].
        if (_bUp) idx--;
        else      idx++;

        CompoundEdit ce = new CompoundEdit();

        // Remove must run before add; the sub-actions' edits are only collected here, so the undo
        // manager sees one edit.
        ce.addEdit(new RemoveColumnAction(getUndoManager(), _column, _list).doAction());
        ce.addEdit(new AddColumnAction(getUndoManager(), _column, _list, idx).doAction());
        ce.end();
        undoableEditHappened(ce);
        return idx;
    }

}
