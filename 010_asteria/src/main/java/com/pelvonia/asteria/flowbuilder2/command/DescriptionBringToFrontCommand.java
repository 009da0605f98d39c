/*
 * Undoable edit that moves a description to the end of its holder's list; redo does this by
 * removing and re-appending it. Undo removes it and puts it back at its former index, or appends
 * it when the list is too short for that index. Both directions clear the description's selection.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.gui.description.Description;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class DescriptionBringToFrontCommand extends AbstractUndoableEdit {
	private BaseHolder _holder;
	private Description _desc;
	private int _index;
	
	public DescriptionBringToFrontCommand(BaseHolder holder, Description desc, int index) {
		_holder = holder;
		_desc = desc;
		_index = index;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_holder.removeDescription(_desc);
		// Example: with index 2 and four descriptions left after removal it is inserted at 2; with
		// index 4 and four left it is appended, which lands in the same slot.
		if (_holder.getDescriptionCount() > _index) {
			_holder.insertDescription(_desc, _index);
		} else {
			_holder.addDescription(_desc);
		}
		_desc.setSelected(false);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		_holder.removeDescription(_desc);
		_holder.addDescription(_desc);
		_desc.setSelected(false);
	}
}
