/*
 * Undoable edit that is the inverse of the item add. It records an item removed from a category
 * property along with its index. Undo reinserts that same object at the index, and redo removes it
 * again by position.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class CategoryItemRemoveCommand extends CategoryPropertyCommand {
	private CategoryItem _item;
	private int _idx;
	
	public CategoryItemRemoveCommand(CategoryProperty prop, CategoryItem item, int idx) {
		_prop = prop;
		_item = item;
		_idx = idx;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_prop.addItem(_item, _idx);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		// Removal by index relies on the item being back at _idx, where undo left it.
		_prop.removeItem(_idx);
	}
}
