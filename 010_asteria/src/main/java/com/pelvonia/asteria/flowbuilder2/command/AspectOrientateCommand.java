/*
 * Undoable edit that moves an aspect-orientable object's reference between two ids. Undo applies
 * the old id and redo applies the new one. A null id in either direction clears the reference
 * through discardReference. A non-null id is set only when the object is a StreamDefinition; for
 * any other type a non-null id leaves it unchanged.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientable;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class AspectOrientateCommand extends AbstractUndoableEdit {
	/**
	 * Null here means the object had no reference before the edit, so undo clears it.
	 */
	private String oldId = null;
	private String newId = null;
	private AspectOrientable aspect;

	public AspectOrientateCommand(AspectOrientable aspectable, String old, String id) {
		aspect = aspectable;
		oldId = old;
		newId = id;
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		if (oldId == null) {
			aspect.discardReference();
		} else if (aspect instanceof StreamDefinition) {
			StreamDefinition sd = (StreamDefinition) aspect;
			sd.setReferenceId(oldId);
		}
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		if (newId == null) {
			aspect.discardReference();
		} else if (aspect instanceof StreamDefinition) {
			StreamDefinition sd = (StreamDefinition) aspect;
			sd.setReferenceId(newId);
		}
	}
}
