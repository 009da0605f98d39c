/*
 * Menu item for choosing the aggregate applied to one column in a group-by ColumnList, where a
 * null aggregate means none. It shows as selected when the column's current entry matches it. On
 * click it adds, changes or removes that column's GroupByColumn.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.model.Aggregate;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.GroupByColumn;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AggregateAction extends UndoableAction {
	private Column _column;
	private ColumnList _list;
	private Aggregate _aggregate;
	
	public AggregateAction(UndoManager um, ColumnList list, Column c, Aggregate a) {
		super(um);
		
		_list = list;		
		_column = c;
		_aggregate = a;
		
		if (a != null)
			putValue(Action.NAME, a.toString());
		else
			putValue(Action.NAME, Resource.getString("Menu.NONE"));
		
		putValue(Action.SELECTED_KEY, isSelected());
	}
	
	/**
	 * Matches the column by identity and casts every list entry to GroupByColumn.
	 */
	private GroupByColumn getTargetColumn() {
		for (int i = 0; i < _list.size(); i++) {
			GroupByColumn col = (GroupByColumn)_list.getColumn(i);
			if (col.getColumn() == _column)
				return col;
		}
		
		return null;
	}
	
	/**
	 * With no entry for the column, only the none item is selected. Otherwise the selected item is
	 * the one whose aggregate is the same object as the entry's aggregate.
	 */
	private boolean isSelected() {
		GroupByColumn col = getTargetColumn();
		if (col == null)
			return (_aggregate == null);			
		else
			return (col.getAggregate() == _aggregate);
	}
	
	public void actionPerformed(ActionEvent e) {
		GroupByColumn col = getTargetColumn();
			
		// Choosing none when no entry exists does nothing. Choosing none when an entry exists
		// removes it.
		if (col == null) {
			if (_aggregate == null)
				return;
			
			col = new GroupByColumn(_column, _aggregate);
			_list.addColumn(col);
		} else {
			if (_aggregate == null)
				_list.removeColumn(col);
			else
				col.setAggregate(_aggregate);
		}
	}
}
