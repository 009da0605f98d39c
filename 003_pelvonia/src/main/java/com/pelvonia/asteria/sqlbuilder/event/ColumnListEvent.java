/*
 * Carries a change to a ColumnList. The list is the event source, and the event also holds the
 * column phrase involved and its position in the list.
 */
package com.pelvonia.asteria.sqlbuilder.event;

import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.ColumnPhrase;

import java.util.EventObject;

public class ColumnListEvent extends EventObject {
	/**
	 * The event does not store a kind code. A ColumnListListener tells an addition from a removal
	 * by which of its methods is called.
	 */
	public final static int COLUMN_ADDED = 1;
	public final static int COLUMN_REMOVED = 2;
	
	private ColumnPhrase _column;
	private int _columnIndex;

	public ColumnListEvent(ColumnList source, ColumnPhrase col, int colIndex) {
		super(source);
		_column = col;
		_columnIndex = colIndex;
	}
	
	public ColumnList getColumnList() {
		return (ColumnList)getSource();
	}
	
	public ColumnPhrase getColumn() {
		return _column;
	}
	
	public int getColumnIndex() {
		return _columnIndex;
	}
}
