/*
 * Undoable edit for a category item's macro string, switching between the old and new text on undo
 * and redo. Only the item is held; the inherited property field stays null.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class CategoryItemMacroCommand extends CategoryPropertyCommand {
	private CategoryItem _item;
	private String _ov;
	private String _nv;
	
	public CategoryItemMacroCommand(CategoryItem item, String ov, String nv) {
		_item = item;
		_ov = ov;
		_nv = nv;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_item.setMacro(_ov);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		_item.setMacro(_nv);
	}
}
