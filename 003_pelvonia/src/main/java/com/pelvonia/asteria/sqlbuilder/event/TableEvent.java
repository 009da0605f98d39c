/*
 * Reports a column added to or removed from a Table. The table is the event source, and the event
 * also holds the column and its index.
 */
package com.pelvonia.asteria.sqlbuilder.event;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;

import java.util.EventObject;

public class TableEvent extends EventObject {
	public final static int COLUMN_ADDED = 1;
	public final static int COLUMN_REMOVED = 2;
	
	private Column _column;
	/**
	 * The index is stored exactly as given, with no range check.
	 */
	private int _columnIndex;

	public TableEvent(Table source, Column col, int colIndex) {
		super(source);
		_column = col;
		_columnIndex = colIndex;
	}
	
	public Table getTable() {
		return (Table)getSource();
	}
	
	public Column getColumn() {
		return _column;
	}
	
	public int getColumnIndex() {
		return _columnIndex;
	}
}
