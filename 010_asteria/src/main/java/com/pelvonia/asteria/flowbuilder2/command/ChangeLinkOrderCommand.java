/*
 * Undoable edit for reordering a holder's links. Undo passes the previous ordering to
 * changeLinkOrder and redo passes the new one. Both hand over the same list objects given to the
 * constructor, so those lists set what each step restores.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ChangeLinkOrderCommand extends AbstractUndoableEdit {
	private BaseHolder _holder;
	private List _oldList;
	private List _newList;
	
	public ChangeLinkOrderCommand(BaseHolder holder, List oldList, List newList) {
		_holder = holder;
		_oldList = oldList;
		_newList = newList;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_holder.changeLinkOrder(_oldList);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		_holder.changeLinkOrder(_newList);
	}
}
