/*
 * Menu action that opens a ConditionDialog for a column and, if the user confirms, appends the
 * resulting condition to the builder's condition list. If that condition names a parameter not yet
 * among the builder's params, a VARCHAR param column is added as well. Both changes are then
 * joined into a single undoable edit.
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

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class AddConditionAction extends UndoableAction {
	private JDialog _owner;
	private SQLBuilder _builder;
	private Column _column;
	
	public AddConditionAction(
		UndoManager um,
		JDialog owner,
		SQLBuilder builder,
		Column col
	) {
		super(um);
		
		_owner = owner;
		_builder = builder;
		_column = col;
		
		putValue(Action.NAME, Resource.getString("Menu.ADD_CONDITION"));
	}
	
	public void actionPerformed(ActionEvent e) {
		ConditionDialog dlg = new ConditionDialog(_owner, _builder, _column, null);
		
		try {
			dlg.setVisible(true);
			
			if (!dlg.isOK())
				return;
				
			// Inserting at the current size puts the new condition last.
			int idx = _builder.getCondition().size();		
			undoableEditHappened(doAction(dlg.getCondition(), idx));
		} finally {
			// Disposing in finally releases the dialog in every case: confirmed, cancelled, or
			// left by an exception.
			dlg.dispose();
		}
	}
	
	public UndoableEdit doAction(Condition cond, int idx) {
		_builder.getCondition().insertCondition(cond, idx);
		UndoableEdit undo = ConditionCommand.getAddCommand(_builder, cond, idx);
		
		if (cond instanceof ParamCondition) {
			ParamCondition pc = (ParamCondition)cond;
			String pname = pc.getParamName();
			
			if (pname != null && pname.length() > 0) {
				// Parameters are matched by name. A null or empty name, or one already present,
				// adds nothing, and the plain condition command is returned.
				if (_builder.getParams().indexOfName(pname) == -1) {
					Column col = new Column(new ColumnInfo(pname, Types.VARCHAR));
					int idx2 = _builder.getParams().getColumnCount();
					_builder.getParams().addColumn(col);
					// The param command goes in before the condition command. Because CompoundEdit
					// undoes in reverse, the condition is removed first and the param second.
					CompoundEdit ce = new CompoundEdit();
					ce.addEdit(new ParamCommand(_builder.getParams(), col, idx2, true));
					ce.addEdit(undo);
					ce.end();
					undo = ce;
				}
			}
		}
		
		return undo;
	}
}
