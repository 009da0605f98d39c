/*
 * Makes adding a description to a holder undoable: undo removes it and redo adds it back.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.gui.description.Description;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class NewDescriptionCommand extends AbstractUndoableEdit {
	private BaseHolder _holder;
	private Description _desc;

	/**
	 * Constructing does not add the description; the edit starts in the done state, so the first
	 * call it accepts is undo.
	 */
	public NewDescriptionCommand(BaseHolder holder, Description desc) {
		_holder = holder;
		_desc = desc;
	}

	public void undo() throws CannotUndoException {
		super.undo();
		_holder.removeDescription(_desc);
	}

	public void redo() throws CannotRedoException {
		super.redo();
		_holder.addDescription(_desc);
	}
}
