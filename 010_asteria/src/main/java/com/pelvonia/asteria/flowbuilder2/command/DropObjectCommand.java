/*
 * Makes dropping an object into a holder undoable: undo removes the object from the holder and
 * redo adds it again.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class DropObjectCommand extends AbstractUndoableEdit {
	private BaseHolder _holder;
	private BaseObject _object;

	/**
	 * Constructing changes nothing; AbstractUndoableEdit starts in the done state, so the first
	 * call it accepts is undo.
	 */
	public DropObjectCommand(BaseHolder holder, BaseObject obj) {
		_holder = holder;
		_object = obj;
	}

	public void undo() throws CannotUndoException {
		super.undo();
		_holder.removeObject(_object);
	}

	public void redo() throws CannotRedoException {
		super.redo();
		_holder.addObject(_object);
	}
}
