/*
 * Moves one parameter column up or down one place within a parameter table as one undoable edit.
 * It reuses RemoveParamAction with condition removal turned off, so conditions using the parameter
 * stay in place. AddParamAction then reinserts the column at the neighbouring index. Both edits
 * are wrapped in a CompoundEdit.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.CompoundEdit;

/**
 * 한 Parameter의 위치를 변경한다. 다른 테이블과의 함께 이동은 불가하며,
 * 조건문과는 무관하다.
 */
public class MoveParamAction extends UndoableAction {
    private Table       _table;
    private Column      _column;
    private boolean     _bUp;

    public MoveParamAction(UndoManager um, Table table, Column col, boolean bUp) {
        super(um);
        putValue(Action.NAME, Resource.getString(bUp ? "Menu.MOVE_UP" : "Menu.MOVE_DOWN"));

        _table = table;
        _column = col;
        _bUp = bUp;
        setEnabled(calcEnabled());
    }

    private boolean calcEnabled() {
        // A null column disables both directions, and down requires idx+1 to be below the table's
        // column count.
        if (_column == null) return false;
        int idx = _table.indexOf(_column);
        if (_bUp) return idx > 0;
        else   return idx+1 < _table.getColumnCount();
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
        if (!calcEnabled()) return -1;

        int idx = _table.indexOf(_column);
        // For example, in a table of 3 columns, moving index 0 down gives 1: removal leaves 2
        // columns and insertion puts the column after the old second one.
        if (_bUp) idx--;
        else      idx++;

        CompoundEdit ce = new CompoundEdit();

        // Passing false skips the condition loop in RemoveParamAction, and that loop is the only
        // place the builder is read, so null is acceptable here.
        ce.addEdit(new RemoveParamAction(getUndoManager(), null, _table, _column, false).doAction());
        // The same column object is reinserted at idx, so the parameter keeps its identity.
        ce.addEdit(new AddParamAction(getUndoManager(), _table, idx).doAction(_column));
        ce.end();
        undoableEditHappened(ce);
        return idx;
    }
}
