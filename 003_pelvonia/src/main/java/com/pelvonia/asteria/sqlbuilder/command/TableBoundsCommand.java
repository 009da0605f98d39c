/*
 * Undoable move or resize of a table pane: undo applies the bounds from before the change, and
 * redo applies the bounds after it. Each direction is offered only while the pane sits exactly at
 * the bounds the other direction left. AbstractUndoableEdit.undo and redo check this through the
 * overridden canUndo and canRedo before the pane is touched.
 */
package com.pelvonia.asteria.sqlbuilder.command;

import com.pelvonia.asteria.sqlbuilder.ui.TablePane;

import java.awt.Rectangle;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * テーブルの表示座標の変更を取り消すクラスです。<br>
 * <br>
 */
public class TableBoundsCommand
	extends AbstractUndoableEdit
{

	// ======================================================================
	//	フィールド
	// ======================================================================
	/** コマンドの対象テーブル */
	private TablePane _table;
	/** コマンドの変更前 */
	private Rectangle _oldBounds;
	/** コマンドの変更後 */
	private Rectangle _newBounds;

	// ======================================================================
	//	コンストラクタ
	// ======================================================================
	/**
	 * 構築します。<br>
	 * <br>
	 * @param table
	 * @param oldBounds
	 * @param newBounds
	 */
	public TableBoundsCommand( TablePane table, Rectangle oldBounds, Rectangle newBounds )
	{
		_table = table;
		_oldBounds = oldBounds;
		// The rectangles are stored as passed, without copying, so they must not be changed after
		// the edit is made.
		_newBounds = newBounds;
	}

	// ======================================================================
	//	オーバライド
	// ======================================================================
	/**
	 * 変更前の表示座標に戻します。<br>
	 * <br>
	 */
	@Override
	public void undo() throws CannotUndoException
	{
		super.undo();
		_table.setBounds( _oldBounds );
	}

	/**
	 * 変更後の表示座標を再設定します。<br>
	 * <br>
	 */
	public void redo() throws CannotRedoException
	{
		super.redo();
		_table.setBounds( _newBounds );
	}

	/**
	 * 取り消し可能かを返します。<br>
	 * <br>
	 * @return true: 取り消し可能 false: 取り消し不可能
	 */
	@Override
	public boolean canUndo()
	{
		// Rectangle.equals compares x, y, width and height, so a pane moved even one pixel since
		// this edit can no longer be undone by it.
		return super.canUndo() && _table.getBounds().equals( _newBounds );
	}

	/**
	 * 再実行可能かを返します。<br>
	 * <br>
	 * @return true: 再実行可能 false: 再実行不可能
	 */
	@Override
	public boolean canRedo()
	{
		return super.canRedo() && _table.getBounds().equals( _oldBounds );
	}

}
