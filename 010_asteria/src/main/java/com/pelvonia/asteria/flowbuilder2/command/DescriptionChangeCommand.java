/*
 * Undoable edit for a description's content, applied with assign on one shared description object.
 * Undo first clones the current content as the new state, then assigns the stored old copy. Redo
 * assigns that clone, so redo relies on an undo having run first.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.gui.description.Description;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class DescriptionChangeCommand extends AbstractUndoableEdit {
	private Description _desc;
	private Description _old;
	private Description _new;
	
	public DescriptionChangeCommand(Description desc, Description old) {
		_desc = desc;
		_old = old;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_new = (Description)_desc.clone();
		_desc.assign(_old);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		_desc.assign(_new);
	}
}
