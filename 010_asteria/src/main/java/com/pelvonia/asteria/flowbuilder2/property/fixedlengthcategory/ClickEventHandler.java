/*
 * Fills the fixed-length category table from the field definition of the stream feeding the owner
 * object when its copy button is pressed. actionPerformed accepts only copy-type FixedLengthButton
 * sources. doCopyEvent follows the owner's default input connector through its first link to the
 * upstream object's default output connector and reads that stream's field definition.
 * setFixedLengthFieldDefinition records remove commands for the current rows, replaces the rows
 * with one per field, records add commands for the new rows, and posts both sets to the property's
 * undo manager as a single compound edit.
 */
package com.pelvonia.asteria.flowbuilder2.property.fixedlengthcategory;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.command.CategoryItemAddCommand;
import com.pelvonia.asteria.flowbuilder2.command.CategoryItemRemoveCommand;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;

//====================================================
//! 固定長バイナリカテゴリの同期ボタンクリックのイベント処理クラス
/*!
 */
//====================================================
public class ClickEventHandler implements ActionListener
{
//////////////////////////////////////////////////
//        field
//////////////////////////////////////////////////
	//-------------------------------
	//! Objectオブジェクト
	//-------------------------------
	private BaseObject					_owner					= null;
	//-------------------------------
	//! 列定義カテゴリプロパティ
	//-------------------------------
	private FixedLengthCategoryProperty	_prop					= null;
	
//////////////////////////////////////////////////
//        constructor
//////////////////////////////////////////////////
	//----------------------------------------------
	//! コンストラクタ
	//----------------------------------------------
	public ClickEventHandler(BaseObject obj,FixedLengthCategoryProperty prop)
	{
		// The owner is where doCopyEvent starts its walk to the upstream stream, and the property
		// is the table whose rows are replaced and whose undo manager receives the edit.
		_owner	= obj;
		_prop	= prop;
	}
	
//////////////////////////////////////////////////
//        method
//////////////////////////////////////////////////
	//----------------------------------------------
	//! ボタンクリックのイベントハンドラ
	/*!
	 * @param	e
	 * @return	なし
	 */
	//----------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		// Other sources and other button types are ignored. Any Throwable raised while copying is
		// printed and goes no further, so a failure leaves the Swing event dispatch running.
		Object	obj	= e.getSource();
		if( obj instanceof FixedLengthButton )
		{
			FixedLengthButton	btn	= (FixedLengthButton)obj;
			try
			{
				if( btn.getType() == FixedLengthButton.TYPE_COPY_OUTPUT )
				{
					doCopyEvent(e);
				}
			}
			catch( Throwable th )
			{
				th.printStackTrace();
			}
		}
	}
	
	//----------------------------------------------
	//! 固定長コピーボタンのイベントハンドラ本体
	/*!
	 * @param	e
	 * @return	なし
	 */
	//----------------------------------------------
	private void doCopyEvent(ActionEvent e)
	{
		// Each missing step returns without changing anything: no owner, an input connector of
		// another kind, no links, an upstream output connector of another kind, or no stream
		// definition.
		if( _owner == null ) return;
		if( !(_owner.getDefaultInputConnector() instanceof ComponentInputConnector ) ) return;
		
		ComponentInputConnector incon	= (ComponentInputConnector)_owner.getDefaultInputConnector();
		if( incon.getLinkCount() == 0 ) return;
		if( !(incon.getLink(0).getInputObject().getDefaultOutputConnector() instanceof ComponentOutputConnector ) ) return;

		// Only link 0 is followed, so with several incoming links the table is copied from the
		// first one.
		ComponentOutputConnector	outcon	= (ComponentOutputConnector)incon.getLink(0).getInputObject().getDefaultOutputConnector();
		if(outcon.getStreamDefinition() == null) return;
		FieldDefinition	fd	= outcon.getStreamDefinition().getFieldDefinition();
		if( fd != null )
		{
			// Stream type 64 copies start position, length and fraction length along with name and
			// type; stream type 16 copies only name and type. Any other type, or a null field
			// definition, leaves the table as it is.
			switch(outcon.getStreamDefinition().getStreamType())
			{
				case 16:
					setFixedLengthFieldDefinition(fd,false);
					break;
				case 64:
					setFixedLengthFieldDefinition(fd,true);
					break;
			}
		}
	}
	
	//----------------------------------------------
	//! プロパティクリア用のUndoCommandの取得
	/*!
	 * @param	なし
	 * @return	削除用コマンドの配列
	 */
	//----------------------------------------------
	private CategoryItemRemoveCommand[] getRemoveUndoCommand()
	{
		// Must run before clearItems, because it reads the rows that are about to go. Each command
		// keeps the item and its row index. With no rows the array is empty.
		CategoryItemRemoveCommand[]	cmds	= new CategoryItemRemoveCommand[_prop.getRowCount()];
		CategoryItemRemoveCommand	undo	= null;
		for( int row = 0 ; row < _prop.getRowCount() ; ++row )
		{
			undo	= new CategoryItemRemoveCommand(_prop,_prop.getItem(row),row);
			cmds[row]	= undo;
		}
		return cmds;
	}

	//----------------------------------------------
	//! プロパティ設定用のUndoCommandの取得
	/*!
	 * @param	なし
	 * @return	追加用コマンドの配列
	 */
	//----------------------------------------------
	private CategoryItemAddCommand[] getAddUndoCommand()
	{
		// Runs after the new rows are added, so it records one command per row just created, each
		// at its final index.
		CategoryItemAddCommand[]	cmds	= new CategoryItemAddCommand[_prop.getRowCount()];
		for( int row = _prop.getRowCount()-1 ; row >= 0 ; --row )
		{
			cmds[row]	= new CategoryItemAddCommand(_prop,_prop.getItem(row),row);
		}
		return cmds;
	}
	
	//----------------------------------------------
	//! 固定長バイナリ用フィールド定義のプロパティへの設定
	/*!
	 * @param	fd
	 * @param	fixed_flag
	 * @return	なし
	 */
	//----------------------------------------------
	private void setFixedLengthFieldDefinition(FieldDefinition fd,boolean fixed_flag)
	{
		//---------------------------
		//! undo用のコマンドの設定
		//---------------------------
		CategoryItemRemoveCommand[]	delcmds	= getRemoveUndoCommand();
		// Rows are dropped with no undo step of their own; the compound edit built below is the
		// only undo record for this change.
		_prop.clearItems();
		
		// One row per field, in field order. A field that is not a FieldFixedLength, or any field
		// when fixed_flag is false, gets only Name and Type. Example: three source fields under
		// stream type 64 give three rows, each filled with all five columns.
		for( int col = 0 ; col < fd.size() ; col++ )
		{
			if( fd.getField(col) instanceof FieldFixedLength )
			{
				FieldFixedLength	field		= (FieldFixedLength)fd.getField(col);
				CategoryItem		item		= _prop.createNewItem();
				item.setValue("Name",field.getName());
				item.setValue("Type",field.getType().toString());
				if( fixed_flag )
				{
					item.setValue("StartPosition",String.valueOf(field.getStartPos()));
					item.setValue("Length",String.valueOf(field.getLength()));
					item.setValue("FractionLength",String.valueOf(field.getFractionLength()));
				}
				_prop.addItem(item);
			}
			else
			{
				Field			fld		= fd.getField(col);
				CategoryItem	item	= _prop.createNewItem();
				item.setValue("Name",fld.getName());
				item.setValue("Type",fld.getType().toString());
				_prop.addItem(item);
			}
		}
		
		//---------------------------
		//! undo用のコマンドの設定
		//---------------------------
		CategoryItemAddCommand[] addcmds	= getAddUndoCommand();
		
		UndoManager	undomanager	= _prop.getUndoManager();
		CompoundEdit	ce				= new CompoundEdit();
		// Removals go in last row first, so a redo removes from the end and earlier indices stay
		// valid, and an undo (run in reverse) puts rows back from row 0 up. Example: with 2 old
		// rows and 3 new fields, the edit holds 2 removes followed by 3 adds.
		for( int cnt = delcmds.length-1 ; cnt >= 0 ; cnt-- )
		{
			ce.addEdit(delcmds[cnt]);
		}
		for( int cnt = 0 ; cnt < addcmds.length ; cnt++ )
		{
			ce.addEdit(addcmds[cnt]);
		}
		// end() closes the CompoundEdit; while it is still in progress it cannot be undone. The
		// changes are already applied, so the event only registers them with the undo manager.
		ce.end();
		undomanager.undoableEditHappened(new UndoableEditEvent(this,ce));
	}
}
