/*
 * Undoable edit that moves a description to index 0 of its holder's list. Redo skips the move when
 * the description is already first. Undo removes it and reinserts it at its recorded index, or
 * appends it when too few descriptions remain. Both paths clear the description's selection.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.gui.description.Description;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class DescriptionSendToBackCommand extends AbstractUndoableEdit {
	private BaseHolder _holder;
	private Description _desc;
	private int _index;
	
	public DescriptionSendToBackCommand(BaseHolder holder, Description desc, int index) {
		_holder = holder;
		_desc = desc;
		_index = index;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_holder.removeDescription(_desc);
		// Example: recorded index 3 with only two descriptions left after removal fails this test,
		// so the description is appended at position 2.
		if (_holder.getDescriptionCount() > _index) {
			_holder.insertDescription(_desc, _index);
		} else {
			_holder.addDescription(_desc);
		}
		_desc.setSelected(false);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		int index = _holder.indexOfDescription(_desc);
		if (index != 0) {
			_holder.removeDescription(_desc);
			_holder.insertDescription(_desc, 0);
		}
		_desc.setSelected(false);
	}
}
