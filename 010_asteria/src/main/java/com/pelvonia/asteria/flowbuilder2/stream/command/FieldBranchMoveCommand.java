/*
 * Moves an XML field, together with its children, one step up or down in an XMLFieldDefinition.
 * Undo applies the opposite branch move and redo repeats the recorded one.
 */
package com.pelvonia.asteria.flowbuilder2.stream.command;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldXML;
import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Command - on changing field and children order
 */
public class FieldBranchMoveCommand extends AbstractUndoableEdit
{
	private XMLFieldDefinition _fieldDef;
	private FieldXML _field;
	
	/**
	 * True when the recorded move went up; this single flag sets the direction for both undo and
	 * redo.
	 */
	private boolean _bUp;

	
	public FieldBranchMoveCommand( XMLFieldDefinition fd, FieldXML f, boolean bUp )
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
		
		// One branchUp is taken to be cancelled by one branchDown of the same field, and the other
		// way round.
		if( _bUp )
			_fieldDef.branchDown( _field );
		else
			_fieldDef.branchUp( _field );
	}

	/**
	 * @see javax.swing.undo.UndoableEdit#redo()
	 */
	public void redo() throws CannotRedoException
	{
		super.redo();

		if( _bUp )
			_fieldDef.branchUp( _field );
		else
			_fieldDef.branchDown( _field );
	}
}
