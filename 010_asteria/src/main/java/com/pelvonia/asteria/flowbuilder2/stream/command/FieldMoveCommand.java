/*
 * Moves one field a single step in a field definition. Undo moves it the opposite way and redo
 * repeats the recorded direction.
 */
package com.pelvonia.asteria.flowbuilder2.stream.command;

import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Field Move Command - on changing field order
 */
public class FieldMoveCommand extends AbstractUndoableEdit 
{
	private FieldDefinition _fieldDef;
	private Field _field;
	
	/**
	 * True when the recorded move went up.
	 */
	private boolean _bUp;

	
	public FieldMoveCommand( FieldDefinition fd, Field f, boolean bUp )
	{
		_fieldDef = fd;
		_field = f;
		_bUp = bUp;
	}
	

	/**
	 * @see javax.swing.undo.UndoableEdit#undo()
	 */
	public void undo() throws CannotUndoException
	{
		super.undo();
		
		// Undo counts on moveDown reversing moveUp for the same field, and the other way round.
		// The field must therefore still be in the spot the recorded move left it in.
		if( _bUp )
			_fieldDef.moveDown( _field );
		else
			_fieldDef.moveUp( _field );
	}

	/**
	 * @see javax.swing.undo.UndoableEdit#redo()
	 */
	public void redo() throws CannotRedoException
	{
		super.redo();

		if( _bUp )
			_fieldDef.moveUp( _field );
		else
			_fieldDef.moveDown( _field );
	}
}
