/*
 * Undoable adding or removing of a table in an SQLBuilder. _bAdd records which one happened, and
 * undo and redo reverse it through addTable and removeTable.
 */
package com.pelvonia.asteria.sqlbuilder.command;

import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * テーブルの追加・削除を取り消すクラスです。<br>
 * <br>
 */
public class TableCommand
	extends AbstractUndoableEdit
{

	private SQLBuilder _builder;
	private Table _table;
	private boolean _bAdd;

	public TableCommand( SQLBuilder builder, Table table, boolean bAdd )
	{
		_builder = builder;
		_table = table;
		_bAdd = bAdd;
	}

	@Override
	public void undo()
		throws CannotUndoException
	{
		super.undo();
		process( _bAdd );
	}

	public void redo()
		throws CannotRedoException
	{
		super.redo();
		process( !_bAdd );
	}

	private void process( boolean add )
	{
		// The flag here means remove: undo passes _bAdd, so undoing an add removes the table, and
		// redo passes the negation to repeat the original action.
		if( add )
			_builder.removeTable( _table );
		else
			_builder.addTable( _table );
	}

	@Override
	public boolean canUndo()
	{
		return super.canUndo() && canDo( _bAdd );
	}

	@Override
	public boolean canRedo()
	{
		return super.canRedo() && canDo( !_bAdd );
	}

	private boolean canDo( boolean add )
	{
		// Removal needs the table present (index not -1) and adding needs it absent, so each
		// direction is offered only when the model allows it.
		int idx = _builder.indexOfTable( _table );
		if( add )
			return idx != -1;
		else
			return idx == -1;
	}
}
