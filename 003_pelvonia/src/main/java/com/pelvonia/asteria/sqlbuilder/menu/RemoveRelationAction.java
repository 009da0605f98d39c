/*
 * Removes the link between one pair of columns from a relation after the user confirms, and
 * records a RelationCommand so the link can be restored. RemoveTableAction calls doAction directly
 * for each link of a table's relations, which skips the confirmation.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.sqlbuilder.command.RelationCommand;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Relation;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.UndoableEdit;

/**
 * 한 쌍의 컬럼의 관계성을 제거하는 Action
 */
public class RemoveRelationAction extends UndoableAction {
    private SQLBuilder _builder;
    private Relation   _relation;
    private Column     _col1;
    private Column     _col2;

    public RemoveRelationAction(UndoManager um, SQLBuilder builder, Relation r, Column col1, Column col2) {
        super(um);

        // Menu 이름 설정
        String name = Resource.getString("Menu.REMOVE_RELATION");
        putValue(Action.NAME, name);

        _builder = builder;
        _relation = r;
        _col1 = col1;
        _col2 = col2;
    }

    /**
     * 컬럼간의 관계성을 제거함.
     */
    public void actionPerformed(ActionEvent e) {
        String msg = Resource.getString("Message.REMOVE_RELATION");
        // Any answer other than 0 from the confirm dialog cancels the action with no change and no
        // edit.
        if (MessageDialog.showConfirm(msg, 0) != 0) return;
        undoableEditHappened(doAction());
    }

    public UndoableEdit doAction() {
        // The model is changed first, and the command then receives the builder and both columns,
        // with false as in the other removal commands here.
        _relation.removeRelation(_col1, _col2);
        return new RelationCommand(_builder, _col1, _col2, false);
    }
}
