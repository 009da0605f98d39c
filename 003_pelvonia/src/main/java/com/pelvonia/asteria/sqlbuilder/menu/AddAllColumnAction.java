/*
 * Menu action that appends each column of a table not yet in a select column list, wrapping each
 * one as a SelectColumn at the end of the list. Each insertion is recorded as a ColumnListCommand
 * inside a single CompoundEdit. That edit goes to the undo manager, so the whole batch undoes in
 * one step.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.command.ColumnListCommand;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.SelectColumn;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class AddAllColumnAction extends UndoableAction {
	private Table _table;
	private ColumnList _list;

	public AddAllColumnAction(UndoManager um, Table table, ColumnList list) {
		super(um);
		
		putValue(Action.NAME, Resource.getString("Menu.ADD_ALL_SELECT"));
		_table = table;
		_list = list;
		// only plain tables (type 1) can have all their columns added
		setEnabled(_table != null && _table.getType() == 1);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (_table == null)
			return;
			
		undoableEditHappened(doAction());
	}
	
	/**
	 * Returns null when every column is already listed, because the CompoundEdit is only created
	 * on the first insertion. For example, a three-column table with one column already selected
	 * yields one edit holding two commands.
	 */
	public UndoableEdit doAction() {
		CompoundEdit ce = null;
		
		for (int i = 0; i < _table.getColumnCount(); i++) {
			if (!contains(_table.getColumn(i))) {
				SelectColumn col = new SelectColumn(_table.getColumn(i));
				// The size is read before inserting, so the command records the index the column
				// actually takes.
				int idx = _list.size();
				_list.insertColumn(col, idx);
				if (ce == null)
					ce = new CompoundEdit();
				ce.addEdit(new ColumnListCommand(_list, col, idx, true));
			}
		}
		
		if (ce != null)
			ce.end();
		return ce;
	}
	
	/**
	 * Matches by identity of the wrapped Column, not by equals. It casts every list entry to
	 * SelectColumn.
	 */
	private boolean contains(Column col) {
		for (int i = 0; i < _list.size(); i++) {
			SelectColumn sel = (SelectColumn)_list.getColumn(i);
			if (sel.getColumn() == col)
				return true;
		}
		return false;
	}
}
