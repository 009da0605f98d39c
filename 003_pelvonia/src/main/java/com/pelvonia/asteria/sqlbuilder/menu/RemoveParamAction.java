/*
 * Removes a parameter column from a parameter table and, unless told not to, every parameter
 * condition in the builder whose parameter name equals the column's name. With no matching
 * condition, the result is a single ParamCommand. Otherwise, that command and one removal command
 * per condition are wrapped in a CompoundEdit, so one undo restores the parameter and its
 * conditions. MoveParamAction passes the flag off to move a parameter without touching conditions.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.command.ConditionCommand;
import com.pelvonia.asteria.sqlbuilder.command.ParamCommand;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.ParamCondition;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * 한 테이블에서 Parameter를 제거하는 동작을 한다.
 * 지정한 경우, 그 파라미터를 사용하는 조건절도 함께 제거한다.
 */
public class RemoveParamAction extends UndoableAction {
    private SQLBuilder  _builder;
    private Table       _table;
    private Column      _column;
    /**
     * When this is false, _builder is never read, which lets callers pass null.
     */
    private boolean     _bRemoveCondition;

    public RemoveParamAction(UndoManager um, SQLBuilder builder, Table table, Column col) {
        // The four-argument form removes dependent conditions by default.
        this(um, builder, table, col, true);
    }

    public RemoveParamAction(UndoManager um, SQLBuilder builder, Table table, Column col, boolean bRemoveCondition) {
        super(um);
        putValue(Action.NAME, Resource.getString("Menu.REMOVE"));
        _builder = builder;
        _table = table;
        _column = col;
        _bRemoveCondition = bRemoveCondition;
        setEnabled(_column != null);
    }

    public void actionPerformed(ActionEvent e) {
        if (_column == null) return;
        UndoableEdit undo = doAction();
        undoableEditHappened(undo);
    }
    /**
     * 실제 처리를 수행한다.
     */
    public UndoableEdit doAction() {
        // The position is taken before removal so the ParamCommand can restore the column at the
        // same index.
        int idx = _table.indexOf(_column);
        _table.removeColumn(_column);
        UndoableEdit undo = new ParamCommand(_table, _column, idx, false);

        CompoundEdit ce = null;
        if (_bRemoveCondition) {
            // Walking from the end keeps the indices still to visit valid, and each recorded i is
            // the condition's index at its removal.
            for (int i = _builder.getCondition().size()-1; i >= 0; i--) {
                Condition cond = _builder.getCondition().getCondition(i);
                if (cond instanceof ParamCondition) {
                    // Only parameter conditions are checked, and the name match uses
                    // String.equals, so it is exact and case-sensitive; a null parameter name
                    // never matches.
                    if ((_column.getName()).equals(((ParamCondition)cond).getParamName())) {
                        if (ce == null) {
                            // The compound edit is created on the first match and receives the
                            // param command first, so undo, which runs in reverse, restores the
                            // conditions before the parameter column.
                            ce = new CompoundEdit();
                            ce.addEdit(undo);
                        }
                        _builder.getCondition().removeCondition(cond);
                        ce.addEdit(ConditionCommand.getRemoveCommand(_builder, cond, i));
                    }
                }
            }
        }

        if (ce != null) {
            ce.end();
            undo = ce;
        }
        return undo;
    }

}
