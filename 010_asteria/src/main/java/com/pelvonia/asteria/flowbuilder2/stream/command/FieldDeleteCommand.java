/*
 * Deletes either one field or a contiguous block of fields from a field definition, starting at a
 * stored index. Undo reinserts the single field at that index, or the list entries one by one at
 * consecutive indexes. Redo removes the single field by identity, or removes the index range the
 * block occupies.
 */
package com.pelvonia.asteria.flowbuilder2.stream.command;

import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Class for the 'Delete Field' or 'Delete Block'
 * - deleting a field corresponds to a block with only one element.
 */
public class FieldDeleteCommand extends AbstractUndoableEdit 
{
	private FieldDefinition _fieldDef;
	private Field _field = null;
	/**
	 * Set only by the list constructor. _field then stays null, and that null is what sends undo
	 * and redo down the block path.
	 */
	private List _list = null;
	
	int _idx;
	
	public FieldDeleteCommand( FieldDefinition fd, Field f, int idx )
	{
		_fieldDef = fd;
		_field = f;
		_idx = idx;
	}

	public FieldDeleteCommand( FieldDefinition fd, List fieldList, int idx )
	{
		_fieldDef = fd;
		_list = fieldList;
		_idx = idx;
	}

	/**
	 * @see javax.swing.undo.UndoableEdit#undo()
	 */
	public void undo() throws CannotUndoException
	{
		super.undo();
		
		if( _field != null )
		{
			_fieldDef.insert( _field, _idx );
		}
		else
		{
			// Inserting in list order at _idx+i rebuilds the block; for example, a list of three
			// with _idx 4 lands at 4, 5 and 6.
			for( int i = 0; i < _list.size(); i++ )
				_fieldDef.insert( (Field) _list.get( i ), _idx+i );
		}
	}

	/**
	 * @see javax.swing.undo.UndoableEdit#redo()
	 */
	public void redo() throws CannotRedoException
	{
		super.redo();
		
		if( _field != null )
			_fieldDef.remove( _field );
		else
			_fieldDef.remove( _idx, _idx+_list.size() );
	}

}
