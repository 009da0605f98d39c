/*
 * Undoable edits for the conditions of an SQLBuilder: adding, removing and replacing a condition,
 * and changing one field of a condition. Callers get them only through the static factories,
 * because the shared constructor is private, and each subclass keeps its builder and condition in
 * the protected fields. Each canUndo and canRedo looks at the current model, for example whether
 * the condition is still in the list, so an edit is offered only when the model is in the state it
 * expects. AbstractUndoableEdit.undo and redo call these overridden checks and throw before the
 * model is touched, which is why each override calls super first.
 */
package com.pelvonia.asteria.sqlbuilder.command;

import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * 条件に対する取り消し可能編集をサポートするクラスです。<br>
 * <br>
 */
public class ConditionCommand
	extends AbstractUndoableEdit
{

	// ======================================================================
	//	定数
	// ======================================================================
	/** 前の条件との結合関係を表すフィールド番号です。 */
	public static final int FIELD_RELATION_WITH_PREV = 1;

	// ======================================================================
	//	フィールド
	// ======================================================================
	/** SQLBuilder インスタンスのフィールドです。 */
	protected SQLBuilder _builder;

	/** Condition インスタンスのフィールドです。 */
	protected Condition _cond;

	// ======================================================================
	//	コンストラクタ
	// ======================================================================
	/**
	 * 構築します。
	 * 
	 * @param builder
	 *            SQLBuilderクラスのビルダー
	 * @param cond
	 *            Condition クラスのインスタンス
	 */
	private ConditionCommand( SQLBuilder builder, Condition cond )
	{
		_builder = builder;
		_cond = cond;
	}

	// ======================================================================
	//	静的ファクトリメソッド
	// ======================================================================
	/**
	 * 条件の追加を取り消すコマンドを返します。
	 * 
	 * @param builder
	 * @param cond
	 * @param idx
	 * @return 取り消し可能編集
	 */
	public static UndoableEdit getAddCommand( SQLBuilder builder, Condition cond, int idx )
	{
		// The index is the position the condition was inserted at; redo reuses it to put the
		// condition back there.
		return new AddCommand( builder, cond, idx );
	}

	/**
	 * 条件の削除を取り消すコマンドを返します。
	 * 
	 * @param builder
	 * @param cond
	 * @param idx
	 * @return 取り消し可能編集
	 */
	public static UndoableEdit getRemoveCommand( SQLBuilder builder, Condition cond, int idx )
	{
		return new RemoveCommand( builder, cond, idx );
	}

	/**
	 * 条件の置き換えを取り消すコマンドを返します。
	 * 
	 * @param builder
	 * @param cOld
	 * @param cNew
	 * @return 取り消し可能編集
	 */
	public static UndoableEdit getReplaceCommand( SQLBuilder builder, Condition cOld, Condition cNew )
	{
		// The new condition becomes the shared _cond, and ReplaceCommand keeps the old one
		// separately.
		return new ReplaceCommand( builder, cOld, cNew );
	}

	/**
	 * 条件の値の変更を取り消すコマンドを返します。
	 * 
	 * @param cond
	 * @param field
	 * @param vOld
	 * @param vNew
	 * @return 取り消し可能編集
	 */
	public static UndoableEdit getChangeCommand( Condition cond, int field, Object vOld, Object vNew )
	{
		// The only edit that needs no builder, since it changes a value on the condition itself;
		// FIELD_RELATION_WITH_PREV is the one field number handled.
		return new ChangeCommand( cond, field, vOld, vNew );
	}

	// ======================================================================
	//	静的内部クラス1(AddCommand)
	// ======================================================================
	/**
	 * Conditionクラスへの追加セットの取り消し可能編集をサポートするクラスです。<br>
	 * <br>
	 */
	private static class AddCommand
		extends ConditionCommand
	{
		// ======================================================================
		//	内部クラスのフィールド
		// ======================================================================
		/** クラスに追加時の順序を格納して置くフィールドです。 */
		private int _idx;

		// ======================================================================
		//	コンストラクタ
		// ======================================================================
		/**
		 * 構築します。<br>
		 * @param builder
		 * @param cond 
		 * @param idx
		 */
		public AddCommand( SQLBuilder builder, Condition cond, int idx )
		{
			super( builder,cond );
			_idx = idx;
		}

		// ======================================================================
		//	オーバライド
		// ======================================================================
		@Override
		public void undo()
			throws CannotUndoException
		{
			super.undo();
			// Undoing an add removes the condition again; canUndo has already confirmed that it is
			// still in the list.
			_builder.getCondition().removeCondition( _cond );
		}

		@Override
		public void redo()
			throws CannotRedoException
		{
			super.redo();
			// Reinserting at the recorded index restores the original order only if the list is
			// back in the state it had when the add happened.
			_builder.getCondition().insertCondition( _cond, _idx );
		}

		@Override
		public boolean canUndo()
		{
			// Index -1 means the condition is not in the list: undo needs it present, and redo
			// below needs it absent.
			return super.canUndo() && _builder.getCondition().indexOf( _cond ) != -1;
		}

		@Override
		public boolean canRedo()
		{
			return super.canRedo() && _builder.getCondition().indexOf( _cond ) == -1;
		}

	}

	// ======================================================================
	//	静的内部クラス2(RemoveCommand)
	// ======================================================================
	/**
	 * Conditionクラスへの削除セットの取り消し可能編集をサポートするクラスです。<br>
	 * <br>
	 */
	private static class RemoveCommand
		extends ConditionCommand
	{
		// ======================================================================
		//	フィールド
		// ======================================================================
		/** 削除前の条件の位置です。 */
		private int _idx;

		// ======================================================================
		//	コンストラクタ
		// ======================================================================
		/**
		 * 構築します。<br>
		 * @param builder
		 * @param cond 
		 * @param idx
		 */
		public RemoveCommand( SQLBuilder builder, Condition cond, int idx )
		{
			super( builder,cond );
			_idx = idx;
		}

		// ======================================================================
		//	オーバライド
		// ======================================================================
		@Override
		public void undo()
			throws CannotUndoException
		{
			super.undo();
			// Puts the removed condition back at the position it had before the removal.
			_builder.getCondition().insertCondition( _cond, _idx );
		}

		@Override
		public void redo()
			throws CannotRedoException
		{
			super.redo();
			_builder.getCondition().removeCondition( _cond );
		}

		@Override
		public boolean canUndo()
		{
			// The inverse of AddCommand: undo requires the condition to be absent, and redo
			// requires it to be present.
			return super.canUndo() && _builder.getCondition().indexOf( _cond ) == -1;
		}

		@Override
		public boolean canRedo()
		{
			return super.canRedo() && _builder.getCondition().indexOf( _cond ) != -1;
		}

	}

	// ======================================================================
	//	静的内部クラス3(ReplaceCommand)
	// ======================================================================
	/**
	 * Conditionクラスへの置き換えセットの取り消し可能編集をサポートするクラスです。<br>
	 * <br>
	 */
	private static class ReplaceCommand
		extends ConditionCommand
	{
		// ======================================================================
		//	内部クラスのフィールド
		// ======================================================================
		/** 置き換え前の条件が設定されるフィールドです。 */
		private Condition _oldCond;

		// ======================================================================
		//	コンストラクタ
		// ======================================================================
		/**
		 * 構築します。<br/>
		 * 
		 * @param builder
		 * @param oldCond
		 * @param cond
		 */
		public ReplaceCommand( SQLBuilder builder, Condition oldCond, Condition cond )
		{
			// The factory passes the new condition second, so _cond is the replacement and
			// _oldCond is the condition it replaced.
			super( builder,cond );
			_oldCond = oldCond;
		}

		// ======================================================================
		//	オーバライド
		// ======================================================================
		@Override
		public void undo()
			throws CannotUndoException
		{
			super.undo();
			// Undo swaps the replacement back out for the old condition; redo does the reverse.
			_builder.getCondition().replaceCondition( _cond, _oldCond );
		}

		@Override
		public void redo()
			throws CannotRedoException
		{
			super.redo();
			_builder.getCondition().replaceCondition( _oldCond, _cond );
		}

		@Override
		public boolean canUndo()
		{
			// Each direction needs the condition being swapped out to be in the list: the
			// replacement for undo, the old condition for redo.
			return super.canUndo() && _builder.getCondition().indexOf( _cond ) != -1;
		}

		@Override
		public boolean canRedo()
		{
			return super.canRedo() && _builder.getCondition().indexOf( _oldCond ) != -1;
		}

	}

	// ======================================================================
	//	静的内部クラス4(ChangeCommand)
	// ======================================================================
	/**
	 * 条件の値を変更した際の取り消し可能編集をサポートするクラスです。<br>
	 * <br>
	 */
	private static class ChangeCommand
		extends ConditionCommand
	{
		// ======================================================================
		//	フィールド
		// ======================================================================
		/** Condition のフィールドインデックスです。 */
		private int _field;

		/** 元の値を格納するフィールドです。 */
		private Object _vOld;

		/** 新しい値を格納するフィールドです。 */
		private Object _vNew;

		// ======================================================================
		//	コンストラクタ
		// ======================================================================
		/**
		 * 構築します。<br>
		 * 
		 * @param cond
		 * @param field
		 *            値を変更したフィールドのインデックスです。
		 * @param vOld
		 *            元の値
		 * @param vNew
		 *            新しい値
		 */
		public ChangeCommand( Condition cond, int field, Object vOld, Object vNew )
		{
			// No builder is passed, so _builder stays null in this subclass and only _cond is
			// used.
			super( null,cond );
			_field = field;
			_vOld = vOld;
			_vNew = vNew;
		}

		// ======================================================================
		//	オーバライド
		// ======================================================================
		@Override
		public void undo()
			throws CannotUndoException
		{
			super.undo();
			// Only FIELD_RELATION_WITH_PREV has a case; for any other field undo changes nothing,
			// though canUndo would already have thrown through super.undo.
			switch( _field )
			{
			case FIELD_RELATION_WITH_PREV:
				// The stored values must be Boolean; any other type throws ClassCastException
				// here.
				_cond.setRelationWithPrev( (Boolean)_vOld );
				break;
			}
		}

		@Override
		public void redo()
			throws CannotRedoException
		{
			super.redo();
			switch( _field )
			{
			case FIELD_RELATION_WITH_PREV:
				_cond.setRelationWithPrev( (Boolean)_vNew );
				break;
			}
		}

		@Override
		public boolean canUndo()
		{
			if( !super.canUndo() )
				return false;

			switch( _field )
			{
			case FIELD_RELATION_WITH_PREV:
				// Undo is allowed only while the condition still holds the value this edit set, so
				// a later change to the same field made without its own edit disables it.
				return _cond.getRelationWithPrev() == _vNew;
			default:
				// Other field numbers are not supported: canUndo throws IllegalStateException, and
				// because super.undo calls canUndo, undo on such an edit throws it too.
				throw new IllegalStateException();
			}
		}

		@Override
		public boolean canRedo()
		{
			if( !super.canRedo() )
				return false;

			switch( _field )
			{
			case FIELD_RELATION_WITH_PREV:
				// Redo is allowed only while the old value is back in place, which a successful
				// undo ensures.
				return _cond.getRelationWithPrev() == _vOld;
			default:
				throw new IllegalStateException();
			}
		}
	}
}
