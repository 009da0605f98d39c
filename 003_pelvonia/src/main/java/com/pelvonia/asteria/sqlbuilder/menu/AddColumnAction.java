/*
 * Menu action that inserts one or more column phrases into a ColumnList, starting at a given index
 * and keeping their order. The resulting edit is reported to the undo manager.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.command.ColumnListCommand;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.ColumnPhrase;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class AddColumnAction extends UndoableAction {
	private ColumnPhrase[] _columns;
	private ColumnList _list;
	private int _index;
	
	public AddColumnAction(
			UndoManager um,
			ColumnPhrase col, 
			ColumnList list,
			int index
	) {
		this(um, new ColumnPhrase[] { col }, list, index);
	}
	
	public AddColumnAction(
			UndoManager um,
			ColumnPhrase[] cols, 
			ColumnList list,
			int index
	) {
		super(um);
		
		_columns = cols;
		_list = list;
		_index = index;
		
		setEnabled(_columns != null && _columns.length > 0);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (_columns == null || _columns.length == 0)
			return;
			
		undoableEditHappened(doAction());
	}
	
	/**
	 * A single column returns its ColumnListCommand directly, while several are wrapped in one
	 * CompoundEdit. The index grows after each insert. For example, columns A and B inserted at
	 * index 2 land at 2 and 3, and their commands record those positions.
	 */
	public UndoableEdit doAction() {
		UndoableEdit undo = null;
		
		CompoundEdit ce = (_columns.length > 1) ?
			new CompoundEdit() : null;

		for (int i = 0; i < _columns.length; i++) {
			_list.insertColumn(_columns[i], _index);
			undo = new ColumnListCommand(_list, _columns[i], _index++, true);
			
			if (ce != null)
				ce.addEdit(undo);
		}
		
		if (ce != null) {
			ce.end();
			undo = ce;
		}
		
		return undo;
	}
}
