/*
 * Moves one condition up or down by one place in the builder's condition list as one undoable
 * edit. It removes the condition through RemoveConditionAction and reinserts it at the
 * neighbouring index through AddConditionAction. Both edits are bundled in a CompoundEdit.
 * Enablement is set from the current position at construction and rechecked before each move.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.CompoundEdit;

/**
 * 조건절의 위치를 변경하는 Action이다.
 */
public class MoveConditionAction extends UndoableAction {
    private SQLBuilder      _builder;
    private Condition       _cond;
    private boolean         _bUp;

    public MoveConditionAction(UndoManager um, SQLBuilder builder, Condition cond, boolean bUp) {
        super(um);
        putValue(Action.NAME, Resource.getString(bUp ? "Menu.MOVE_UP" : "Menu.MOVE_DOWN"));

        _builder = builder;
        _cond = cond;
        _bUp = bUp;
        setEnabled(calcEnabled());
    }

    private boolean calcEnabled() {
        int idx = _builder.getCondition().indexOf(_cond);
        // Up needs an index above 0, and down needs a later condition; with 4 conditions, only
        // indices 0 to 2 can move down.
        if (_bUp) return idx > 0;
        else      return idx+1 < _builder.getCondition().size();
    }

    public void actionPerformed(ActionEvent e) {
        doAction();
    }

    /**
     * 조건을 이동한다.
     * @return      이동이 가능하다면, 이동 후의 위치, 그렇지 않다면 -1
     */
    public int doAction() {
        if (!calcEnabled()) return -1;

        // The target is taken from the position before removal, so moving index 3 up removes the
        // condition and reinserts it at 2.
        int idx = _builder.getCondition().indexOf(_cond);
        if (_bUp) idx--;
        else      idx++;
        CompoundEdit ce = new CompoundEdit();

        ce.addEdit(new RemoveConditionAction(getUndoManager(), _builder, _cond).doAction());
        // Only doAction(_cond, idx) is used from the add action, which passes the moved condition
        // and the target index explicitly.
        ce.addEdit(new AddConditionAction(getUndoManager(), null, _builder, null).doAction(_cond, idx));
        ce.end();
        // Only the compound edit reaches the undo manager, so one undo restores the original
        // order.
        undoableEditHappened(ce);
        return idx;
    }

}
