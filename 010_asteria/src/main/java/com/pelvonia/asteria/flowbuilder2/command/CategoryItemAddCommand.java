/*
 * Undoable edit for one item inserted into a category property at a given index. Redo inserts the
 * same item object there again, and undo removes whatever sits at that index.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class CategoryItemAddCommand extends CategoryPropertyCommand {
	private CategoryItem _item;
	private int _idx;
	
	public CategoryItemAddCommand(CategoryProperty prop, CategoryItem item, int idx) {
		_prop = prop;
		_item = item;
		_idx = idx;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		// Removal is by index, not by item, so the property must be in the order it had right
		// after the add.
		_prop.removeItem(_idx);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		_prop.addItem(_item, _idx);
	}
}
