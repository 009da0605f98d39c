package com.pelvonia.asteria.sqlbuilder.command;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Table;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * パラメータの追加・削除を取り消すクラスです。<br>
 * <br>
 */
public class ParamCommand
	extends AbstractUndoableEdit
{

	// ======================================================================
	//	フィールド
	// ======================================================================
	/** コマンドの対象テーブル */
	private Table _table;
	/** コマンドの対象カラム */
	private Column _column;
	/** コマンドの対象位置 */
	private int _index;
	/** コマンドの内容(true:追加, false:削除) */
	private boolean _bAdd;

	// ======================================================================
	//	コンストラクタ
	// ======================================================================
	/**
	 * コマンド実行のためのフィールドをセットした新しいインスタンスを生成します。
	 * 
	 * @param table
	 *            コマンドの対象テーブル
	 * @param col
	 *            コマンドの対象カラム
	 * @param idx
	 *            コマンドの対象位置
	 * @param bAdd
	 *            コマンドの内容(true:追加, false:削除)
	 */
	public ParamCommand( Table table, Column col, int idx, boolean bAdd )
	{
		_table = table;
		_column = col;
		_index = idx;
		// _bAdd tells which edit is reversed. True means the column was added to the table, so
		// undo removes it and redo inserts it at _index.
		_bAdd = bAdd;
	}

	// ======================================================================
	//	オーバライド
	// ======================================================================
	/**
	 * 追加・削除を取り消します。<br>
	 */
	@Override
	public void undo()
		throws CannotUndoException
	{
		// super.undo() runs first and throws CannotUndoException when the edit is not undoable,
		// leaving the table unchanged.
		super.undo();
		process( _bAdd );
	}

	/**
	 * 追加・削除を再実行します。<br>
	 */
	public void redo()
		throws CannotRedoException
	{
		super.redo();
		process( !_bAdd );
	}

	// ======================================================================
	//	プライベートインプリメンテーション
	// ======================================================================
	/**
	 * 振り分けメソッドです。
	 * 
	 * @param add
	 *            true: 削除 false: 挿入
	 */
	private void process( boolean add )
	{
		// True removes the column; false reinserts it at the recorded index.
		if( add )
			_table.removeColumn( _column );
		else
			_table.insertColumn( _column, _index );
	}

	/**
	 * 取り消し可能かを返します。
	 * 
	 * @return true: 取り消し可能 false: 取り消し不可能
	 */
	@Override
	public boolean canUndo()
	{
		return super.canUndo() && canDo( _bAdd );
	}

	/**
	 * 再実行可能かを返します。
	 * 
	 * @return true: 再実行可能 false: 再実行不可能
	 */
	@Override
	public boolean canRedo()
	{
		return super.canRedo() && canDo( !_bAdd );
	}

	/**
	 * 挿入／削除が可能かのチェック
	 * 
	 * @param add
	 *            true: 削除 false: 挿入
	 * 
	 * @return true: 追加・削除可能 false: 無効な現象
	 */
	private boolean canDo( boolean add )
	{
		// Removal needs the column in the table and insertion needs it absent. A stale edit is
		// refused, and the column is never inserted twice.
		int idx = _table.indexOf( _column );
		if( add )
			return idx != -1;
		else
			return idx == -1;
	}
}
