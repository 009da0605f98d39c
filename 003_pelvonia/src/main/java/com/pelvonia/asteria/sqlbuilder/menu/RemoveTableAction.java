/*
 * Removes a table from the builder after confirmation, first clearing what refers to it. It
 * removes every link in relations touching the table, then every condition whose related column
 * belongs to it, and finally the table itself. All edits go into one CompoundEdit with the
 * TableCommand last. A single undo therefore runs in reverse, bringing the table back before its
 * conditions and links.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.sqlbuilder.command.ConditionCommand;
import com.pelvonia.asteria.sqlbuilder.command.TableCommand;
import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.LinkInfo;
import com.pelvonia.asteria.sqlbuilder.model.Relation;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.Action;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * 테이블을 제거한다.
 */
public class RemoveTableAction extends UndoableAction {
    private SQLBuilder      _builder;
    private Table           _table;

    public RemoveTableAction(UndoManager um, SQLBuilder builder, Table table) {
        super(um);
        putValue(Action.NAME, Resource.getString("Menu.REMOVE_TABLE"));
        _builder = builder;
        _table = table;
        // This is the same type 1 check as RemoveAllColumnAction, and a null table disables the
        // action.
        setEnabled(_table != null && _table.getType() == 1);
    }

    /**
     * 직접적인 액션을 수행한다.
     */
    public void actionPerformed(ActionEvent e) {
        String msg = Resource.getString("Message.REMOVE_TABLE");
        // The table name fills the message's placeholder through MessageFormat.
        msg = MessageFormat.format(msg, _table.getName());
        if (MessageDialog.showConfirm(msg, 0) != 0) return;

        CompoundEdit ce = null;

        // 테이블과 관련된 관계성 모두 삭제...
        for (int i = _builder.getRelationCount()-1; i >= 0; i--) {
            Relation r = _builder.getRelation(i);
            if (r.getTable1() == _table || r.getTable2() == _table) {
                // Links are visited from the last index down, so removing one does not shift links
                // not yet visited.
                for (int j = r.size()-1; j >= 0; j--) {
                    if (ce == null) {
                        ce = new CompoundEdit();
                    }
                    LinkInfo link = r.getLinkInfo(j);
                    // Calling doAction directly skips the per-link confirmation shown by the
                    // relation action's menu path.
                    ce.addEdit(new RemoveRelationAction(getUndoManager(), _builder, r, link.getColumn1(),
                        link.getColumn2()).doAction());
                }
            }
        }

        // 조건절에 사용된 모든 조건 삭제
        for (int i = _builder.getCondition().size()-1; i >= 0; i--) {
            Condition cond = _builder.getCondition().getCondition(i);
            // A condition without a related column cannot refer to the table, so it is kept.
            if (cond.getRelatedColumn() == null) continue;
            // Tables are compared by identity, as with the relations above.
            if (cond.getRelatedColumn().getTable() == _table) {
                if (ce == null) {
                    ce = new CompoundEdit();
                }
                _builder.getCondition().removeCondition(cond);
                // The recorded index i is the condition's position at removal, and iterating from
                // the end keeps it valid for the rest of the loop.
                ce.addEdit(ConditionCommand.getRemoveCommand(_builder, cond, i));
            }
        }
        // The table goes last, after its links and conditions are gone.
        _builder.removeTable(_table);
        UndoableEdit undo = new TableCommand(_builder, _table, false);
        // With no relations or conditions involved, the TableCommand alone is reported.
        if (ce != null) {
            // The TableCommand is added last so it is undone first.
            ce.addEdit(undo);
            ce.end();
            undo = ce;
        }
        undoableEditHappened(undo);
    }
}
