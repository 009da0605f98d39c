/*
 * Undoable edit that replaces a category property's whole item list. Undo installs the list held
 * before the import and redo installs the imported one. The command keeps the list objects it was
 * given and passes those same objects back on each call.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;

import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class CategoryPropertyImportCommand extends CategoryPropertyCommand {
	private List _oldList;
	private List _newList;
	
	public CategoryPropertyImportCommand(CategoryProperty prop, List oldList,
			List newList) {
		_prop = prop;
		_oldList = oldList;
		_newList = newList;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_prop.setItemList(_oldList);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		_prop.setItemList(_newList);
	}
}
