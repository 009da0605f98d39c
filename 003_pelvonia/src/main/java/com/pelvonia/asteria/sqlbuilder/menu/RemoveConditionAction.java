/*
 * Removes one condition from the builder's condition list whatever its kind. It returns a removal
 * command that stores the condition and its former index for undo. Besides the menu path,
 * MoveConditionAction and RemoveParamAction-style callers use doAction directly and bundle the
 * edit themselves.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.command.ConditionCommand;
import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.UndoableEdit;

/**
 * SQLBuilder에서 조건절을 제거하는 Action이다.
 * 현재 조건의 종류에 상관없이 무조건 제거한다.
 */
public class RemoveConditionAction extends UndoableAction {
    private SQLBuilder  _builder;
    private Condition   _cond;

    public RemoveConditionAction(UndoManager um, SQLBuilder builder, Condition cond) {
        super(um);
        _builder = builder;
        _cond = cond;
        putValue(Action.NAME, Resource.getString("Menu.REMOVE"));
    }

    /**
     * 조건을 제거함.
     */
    public void actionPerformed(ActionEvent e) {
        undoableEditHappened(doAction());
    }

    /**
     * 실제 조건을 제거함.
     * @return      실행 취소 명령
     */
    public UndoableEdit doAction() {
        // The index is taken before removal so undo can reinsert at the same slot; removing the
        // third condition records 2.
        int idx = _builder.getCondition().indexOf(_cond);
        _builder.getCondition().removeCondition(_cond);
        UndoableEdit undo = ConditionCommand.getRemoveCommand(_builder, _cond, idx);
        return undo;
    }
}
