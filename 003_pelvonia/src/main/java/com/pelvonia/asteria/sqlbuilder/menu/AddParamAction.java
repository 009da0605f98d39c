/*
 * Menu action that asks for a parameter name and inserts it as a VARCHAR column into a table at a
 * fixed index. It records a ParamCommand for undo.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.SQLBuilderUtil;
import com.pelvonia.asteria.sqlbuilder.command.ParamCommand;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;
import java.sql.Types;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

public class AddParamAction extends UndoableAction {
	private Table _table;
	private int _index;

	public AddParamAction(UndoManager um, Table table, int index) {
		super(um);
		
		putValue(Action.NAME, Resource.getString("Menu.INSERT"));
		_table = table;
		_index = index;
		// Enabled only when the index falls inside the current column range, so an empty table
		// leaves the action disabled.
		setEnabled(_index >= 0 && _index < _table.getColumnCount());
	}
	
	public void actionPerformed(ActionEvent e) {
		String name = JOptionPane.showInputDialog(null, Resource.getString("Common.PARAM_NAME"));
		// A null result from the input dialog ends the action. A name rejected by
		// SQLBuilderUtil.checkColumnName also ends it, with no change made.
		if (name == null)
			return;
		
		if (!SQLBuilderUtil.checkColumnName(_table, name))
			return;

		Column c = new Column(new ColumnInfo(name, Types.VARCHAR));
		undoableEditHappened(doAction(c));
	}
	
	public UndoableEdit doAction(Column col) {
		_table.insertColumn(col, _index);
		return new ParamCommand(_table, col, _index, true);
	}
}
