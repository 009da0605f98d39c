package com.pelvonia.asteria.sqlbuilder.command;

import com.pelvonia.asteria.sqlbuilder.model.ColumnList;
import com.pelvonia.asteria.sqlbuilder.model.ColumnPhrase;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * 抽出カラムのリストへの追加・削除を取り消すクラスです。<br>
 * <br>
 */
public class ColumnListCommand
	extends AbstractUndoableEdit
{

	// ======================================================================
	//	フィールド
	// ======================================================================
	/** コマンドの対象リスト */
	private ColumnList _list;
	/** コマンドの対象カラム */
	private ColumnPhrase _column;
	/** コマンドの対象位置 */
	private int _index;
	/** コマンドの内容(true:追加, false:削除) */
	private boolean _bAdd;

	// ======================================================================
	//	コンストラクタ
	// ======================================================================
	/**
	 * インスタンスを生成します。<br>
	 * 
	 * @param list
	 * @param col
	 * @param idx
	 * @param bAdd
	 */
	public ColumnListCommand( ColumnList list, ColumnPhrase col, int idx, boolean bAdd )
	{
		_list = list;
		_column = col;
		_index = idx;
		// _bAdd records the edit being reversed. True means the column was added, so undo removes
		// it and redo inserts it again at _index.
		_bAdd = bAdd;
	}

	// ======================================================================
	//	オーバライド
	// ======================================================================
	/**
	 * 追加・削除を取り消します。<br>
	 * <br>
	 */
	@Override
	public void undo()
		throws CannotUndoException
	{
		// super.undo() runs first. It throws CannotUndoException when the edit is not undoable,
		// and the list is then left unchanged.
		super.undo();
		process( _bAdd );
	}

	/**
	 * 追加・削除を再実行します。<br>
	 * <br>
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
	 * 振り分けメソッドです。<br>
	 * <br>
	 * 
	 * @param add
	 *            true: 削除 false: 挿入
	 */
	private void process( boolean add )
	{
		// The flag means "reverse an add": true removes, false inserts at the recorded index.
		if( add )
			_list.removeColumn( _column );
		else
			_list.insertColumn( _column, _index );
	}

	/**
	 * 取り消し可能かを返します。<br>
	 * <br>
	 * 
	 * @return true: 取り消し可能 false: 取り消し不可能
	 */
	@Override
	public boolean canUndo()
	{
		return super.canUndo() && canDo( _bAdd );
	}

	/**
	 * 再実行可能かを返します。<br>
	 * <br>
	 * 
	 * @return true: 再実行可能 false: 再実行不可能
	 */
	@Override
	public boolean canRedo()
	{
		return super.canRedo() && canDo( !_bAdd );
	}

	/**
	 * 挿入／削除が可能かのチェック<br>
	 * <br>
	 * 
	 * @param add
	 *            true: 削除 false: 挿入
	 * 
	 * @return true: 追加・削除可能 false: 無効な現象
	 */
	private boolean canDo( boolean add )
	{
		// Removal needs the column present and insertion needs it absent. Undo or redo is refused
		// once the list has changed elsewhere, and a column is never inserted twice.
		int idx = _list.indexOf( _column );
		if( add )
			return idx != -1;
		else
			return idx == -1;
	}
}
