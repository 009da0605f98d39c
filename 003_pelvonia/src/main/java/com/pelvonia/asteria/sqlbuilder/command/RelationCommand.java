package com.pelvonia.asteria.sqlbuilder.command;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Relation;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * リレーションの追加・削除を取り消すクラスです。<br>
 * <br>
 */
public class RelationCommand
	extends AbstractUndoableEdit
{
	// ======================================================================
	//	フィールド
	// ======================================================================
	/** SQLBuilder インスタンス */
	private SQLBuilder _builder;
	/** コマンドの対象カラム1 */
	private Column _column1;
	/** コマンドの対象カラム2 */
	private Column _column2;
	/** コマンドの内容(true:追加, false:削除) */
	private boolean _bAdd;

	// ======================================================================
	//	コンストラクタ
	// ======================================================================
	/**
	 * 構築します。
	 * @param builder
	 * @param column1
	 * @param column2
	 * @param bAdd
	 */
	public RelationCommand( SQLBuilder builder, Column column1, Column column2, boolean bAdd )
	{
		_builder = builder;
		_column1 = column1;
		_column2 = column2;
		// _bAdd true means the relation was added, so undo removes it and redo adds it back.
		_bAdd = bAdd;
	}

	// ======================================================================
	//	オーバライド
	// ======================================================================
	/**
	 * 追加・削除を取り消します。
	 * <br>
	 */
	@Override
	public void undo() throws CannotUndoException
	{
		super.undo();
		process( _bAdd );
	}

	/**
	 * 追加・削除を再実行します。
	 * <br>
	 */
	public void redo() throws CannotRedoException
	{
		super.redo();
		process( !_bAdd );
	}

	// ======================================================================
	//	プライベートインプリメンテーション
	// ======================================================================
	/**
	 * 振り分けメソッドです。
	 * @param add
	 *            true: 削除 false: 追加
	 */
	private void process( boolean add )
	{
		if( add )
		{
			// Removal looks up the existing relation between the two columns' tables.
			Relation r = _builder.getRelation( _column1.getTable(), _column2.getTable() );
			r.removeRelation( _column1, _column2 );
		}
		else
		{
			// Re-adding passes true to the lookup, unlike removal. The two-argument lookup can
			// yield null, as canDo(false) below shows.
			Relation r = _builder.getRelation( _column1.getTable(), _column2.getTable(), true );
			r.addRelation( _column1, _column2 );
		}
	}

	/**
	 * 取り消し可能かを返します。<br>
	 * <br>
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
	 * @return true: 再実行可能 false: 再実行不可能
	 */
	@Override
	public boolean canRedo()
	{
		return super.canRedo() && canDo( !_bAdd );
	}

	/**
	 * 追加／削除が可能かのチェック<br>
	 * <br>
	 * @param add
	 *            true: 削除
	 *            false: 追加
	 * @return
	 *            true: 追加・削除可能
	 *            false: 無効な現象
	 */
	private boolean canDo( boolean add )
	{
		if( add )
		{
			Relation r = _builder.getRelation( _column1.getTable(), _column2.getTable() );
			// Removal is allowed only while the column pair is still related.
			return r != null && r.hasRelation( _column1, _column2 );
		}
		else
		{
			Relation r = _builder.getRelation( _column1.getTable(), _column2.getTable() );
			// Adding is allowed when the tables have no relation object at all, or when it lacks
			// this column pair.
			return r == null || !r.hasRelation( _column1, _column2 );
		}
	}
}
