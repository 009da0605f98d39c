/*
 * Undoable edit for one named value of a category item. Undo writes the old value back under that
 * name and redo writes the new one. It works on the item alone, so the inherited property
 * reference stays null.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class CategoryItemChangeCommand extends CategoryPropertyCommand {
	private CategoryItem _item;
	private String _name;
	private Object _ov;
	private Object _nv;
	
	public CategoryItemChangeCommand(CategoryItem item, String name,
			Object ov, Object nv) {
		_item = item;
		_name = name;
		_ov = ov;
		_nv = nv;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_item.setValue(_name, _ov);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		_item.setValue(_name, _nv);
	}
}
