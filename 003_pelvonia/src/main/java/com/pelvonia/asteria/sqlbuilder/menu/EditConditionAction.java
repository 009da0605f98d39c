/*
 * Shows a condition dialog for one existing condition of an SQLBuilder and, if the user confirms,
 * swaps the edited condition into the builder's condition list. The replacement is recorded as an
 * undoable edit and handed to the undo manager. If the new condition is a parameter condition
 * whose name is not yet among the builder's params, a VARCHAR parameter column is appended as
 * well. Both changes then go into one CompoundEdit, so a single undo reverses them together.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.command.ConditionCommand;
import com.pelvonia.asteria.sqlbuilder.command.ParamCommand;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.ParamCondition;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.sqlbuilder.ui.ConditionDialog;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;
import java.sql.Types;

import javax.swing.JDialog;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * 조건을 편집하는 액션...
 */
public class EditConditionAction extends UndoableAction {
    private JDialog      _owner;
    private SQLBuilder   _builder;
    /**
     * The condition being edited; it is the one looked up and replaced in the builder's condition
     * list.
     */
    private Condition    _cond;
    private Column       _column;

    public EditConditionAction(UndoManager um, JDialog owner, SQLBuilder builder, Condition cond) {
        super(um);
        _owner = owner;
        _builder = builder;
        _cond = cond;

        putValue(javax.swing.Action.NAME, Resource.getString("Menu.EDIT_CONDITION"));
    }

    /**
     * 조건 편집 다이얼로그를 보여주고, 결과를 적용한다.
     */
    public void actionPerformed(ActionEvent e) {
        // The dialog is seeded with the condition's related column and with the condition itself.
        ConditionDialog dlg = new ConditionDialog(_owner, _builder, _cond.getRelatedColumn(), _cond);
        try {
            dlg.setVisible(true);
            // Nothing changes unless the dialog reports OK, so cancelling records no edit.
            if (!dlg.isOK()) return;
            undoableEditHappened(doAction(dlg.getCondition()));
        } finally {
            // Disposing in finally releases the dialog whether the edit is applied, cancelled or
            // throws.
            dlg.dispose();
        }
    }

    /**
     * 조건을 변경함.
     * @param cond      편집된 조건
     * @return          실행 취소 명령
     */
    private UndoableEdit doAction(Condition cond) {
        int idx = _builder.getCondition().indexOf(_cond);
        // The model is changed first, and the replace command is then built from both the old and
        // the new condition so undo can put _cond back.
        _builder.getCondition().replaceCondition(_cond, cond);
        UndoableEdit undo = ConditionCommand.getReplaceCommand(_builder, _cond, cond);

        if (cond instanceof ParamCondition) {
            ParamCondition pc = (ParamCondition) cond;
            String pname = pc.getParamName();
            // A column is added only for a non-empty name that is not already present. For
            // example, name X when the params hold only Y gets a new column X, while a null or
            // empty name adds nothing.
            if (pname != null && pname.length() > 0
            &&  _builder.getParams().indexOfName(pname) == -1) {
                Column col = new Column(new ColumnInfo(pname, Types.VARCHAR));
                // The count before adding is recorded as the new column's index, so with 3 params
                // the ParamCommand stores index 3.
                int colIdx = _builder.getParams().getColumnCount();
                _builder.getParams().addColumn(col);
                CompoundEdit ce = new CompoundEdit();
                // CompoundEdit undoes its edits in reverse order, so undo first restores the old
                // condition and then removes the added parameter column.
                ce.addEdit(new ParamCommand(_builder.getParams(), col, colIdx, true));
                ce.addEdit(undo);
                ce.end();
                undo = ce;
            }
        }
        return undo;
    }

}
