/*
 * Records the insertion of a field into a field definition at a known index. Undo removes the
 * field again and redo inserts it back at the stored index. The edit can also be turned into its
 * opposite: reverse removes the field at once and hands back a FieldDeleteCommand that carries the
 * same field and index.
 */
package com.pelvonia.asteria.flowbuilder2.stream.command;

import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.undo.ReversibleEdit;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class FieldAddCommand extends AbstractUndoableEdit implements ReversibleEdit
{
	private FieldDefinition _fieldDef;
	private Field _field;
	
	/**
	 * Only redo and the delete edit built by reverse use this position; undo removes the field by
	 * identity, not by index.
	 */
	int _idx;
	
	
	public FieldAddCommand( FieldDefinition fd, Field f, int idx )
	{
		_fieldDef = fd;
		_field = f;
		_idx = idx;
	}

	/**
	 * @see javax.swing.undo.UndoableEdit#undo()
	 */
	public void undo() throws CannotUndoException
	{
		// The superclass call checks the undo state and throws CannotUndoException before the
		// definition is touched.
		super.undo();
		
		_fieldDef.remove( _field );
	}

	/**
	 * @see javax.swing.undo.UndoableEdit#redo()
	 */
	public void redo() throws CannotRedoException
	{
		super.redo();
		
		_fieldDef.insert( _field, _idx );
	}
	

	/**
	 * @see com.pelvonia.gui.undo.ReversibleEdit#reverse()
	 */
	public UndoableEdit reverse() throws CannotUndoException
	{
		// The returned FieldDeleteCommand holds the same field and _idx, so undoing it puts the
		// field back where this edit placed it.
		_fieldDef.remove( _field );
		
		return new FieldDeleteCommand( _fieldDef, _field, _idx );
	}

	/**
	 * @see com.pelvonia.gui.undo.ReversibleEdit#canReverse()
	 */
	public boolean canReverse()
	{
		// indexOf returning -1 means the field is already gone, so it cannot be removed again.
		return ( _fieldDef.indexOf( _field ) != -1 );
	}

}
