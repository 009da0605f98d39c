/*
 * Swaps a simple object's icon between an old and a new one on undo and redo, rebuilding its draw
 * info after each change.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.SimpleObject;

import javax.swing.Icon;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class IconChangeCommand extends AbstractUndoableEdit {
	private SimpleObject _obj;
	private Icon _oldIcon;
	private Icon _newIcon;

	public IconChangeCommand(SimpleObject obj, Icon oldIcon, Icon newIcon) {
		_obj = obj;
		_oldIcon = oldIcon;
		_newIcon = newIcon;
	}

	public void undo() throws CannotUndoException {
		super.undo();
		_obj.setIcon(_oldIcon);
		// setupDrawInfo runs after setIcon, so it sees the icon just set.
		_obj.setupDrawInfo();
	}

	public void redo() throws CannotRedoException {
		super.redo();
		_obj.setIcon(_newIcon);
		_obj.setupDrawInfo();
	}
}
