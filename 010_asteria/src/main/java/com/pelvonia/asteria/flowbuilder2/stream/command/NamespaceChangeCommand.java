/*
 * Replaces the whole namespace list of an XML field definition. Undo sets the old list back and
 * redo sets the new one. Both list references are kept as given, so changes made to those list
 * objects later show up when the edit is undone or redone.
 */
package com.pelvonia.asteria.flowbuilder2.stream.command;

import com.pelvonia.asteria.flowbuilder2.stream.field.XMLFieldDefinition;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class NamespaceChangeCommand extends AbstractUndoableEdit
{
	private XMLFieldDefinition _fieldDef;
	/**
	 * Swapped in whole on undo, with no merge against the current list.
	 */
	private List _oldList;
	private List _newList;

	public NamespaceChangeCommand( XMLFieldDefinition fd, List oldList, List newList )
	{
		_fieldDef = fd;
		_oldList = oldList;
		_newList = newList;
	}
	
	/**
	 * @see javax.swing.undo.UndoableEdit#undo()
	 */
	public void undo() throws CannotUndoException
	{
		super.undo();
		
		_fieldDef.setNamespaceList( _oldList );
	}

	/**
	 * @see javax.swing.undo.UndoableEdit#redo()
	 */
	public void redo() throws CannotRedoException
	{
		super.redo();
		
		_fieldDef.setNamespaceList( _newList );
	}
}
