/*
 * Menu action that toggles a group-by entry pairing Aggregate.COLUMN_ASTERISK with
 * Aggregate.COUNT_ASTERISK. It adds the entry when absent and removes it when present.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.model.Aggregate;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.GroupByColumn;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CountAsteriskAction extends UndoableAction {
	private ColumnList _list;
	
	public CountAsteriskAction(UndoManager um, ColumnList list) {
		super(um);
		
		_list = list;
		
		// The label is chosen once, at construction. The click itself checks the list again, so it
		// toggles according to the list's current state.
		boolean bExists = getTargetColumn() != null;
		if (bExists)
			putValue(Action.NAME, Resource.getString("Menu.REMOVE_COUNT_ASTERISK"));
		else
			putValue(Action.NAME, Aggregate.COUNT_ASTERISK.toString());
	}

	private GroupByColumn getTargetColumn() {
		for (int i = 0; i < _list.size(); i++) {
			GroupByColumn col = (GroupByColumn)_list.getColumn(i);
			// The entry is found by identity against the shared Aggregate.COLUMN_ASTERISK object.
			// Every list entry is cast to GroupByColumn.
			if (col.getColumn() == Aggregate.COLUMN_ASTERISK)
				return col;
		}
		
		return null;
	}
	
	public void actionPerformed(ActionEvent e) {
		GroupByColumn col = getTargetColumn();
		
		if (col == null) {
			col = new GroupByColumn(Aggregate.COLUMN_ASTERISK, Aggregate.COUNT_ASTERISK);
			_list.addColumn(col);
		} else {
			_list.removeColumn(col);
		}
	}
}
