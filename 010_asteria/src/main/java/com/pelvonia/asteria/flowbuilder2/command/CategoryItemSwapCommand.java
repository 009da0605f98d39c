/*
 * Undoable edit for exchanging two items of a category property by index. Redo calls swap with
 * idx1 then idx2, and undo calls it with the two indices in reverse order.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class CategoryItemSwapCommand extends CategoryPropertyCommand {
	private int _idx1;
	private int _idx2;
	
	public CategoryItemSwapCommand(CategoryProperty prop, int idx1, int idx2) {
		_prop = prop;
		_idx1 = idx1;
		_idx2 = idx2;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_prop.swap(_idx2, _idx1);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		_prop.swap(_idx1, _idx2);
	}
}
