/*
 * Undoable edit that switches which description a holder carries: undo sets the old one back and
 * redo sets the new one, each handed over exactly as stored.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.util.DescriptionHolder;
import com.pelvonia.gui.description.Description;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class DescriptionSetCommand extends AbstractUndoableEdit {
	private DescriptionHolder _holder;
	private Description _old;
	private Description _new;
	
	public DescriptionSetCommand(DescriptionHolder holder, Description od, Description nd) {
		_holder = holder;
		_old = od;
		_new = nd;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_holder.setDescription(_old);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		_holder.setDescription(_new);
	}
}
