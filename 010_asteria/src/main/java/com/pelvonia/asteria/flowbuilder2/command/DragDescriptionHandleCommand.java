/*
 * Records a description's bounds before and after a handle drag, so undo and redo can put back
 * either rectangle with setBounds.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.gui.description.Description;

import java.awt.Rectangle;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class DragDescriptionHandleCommand extends AbstractUndoableEdit {
	private Description _desc;
	private Rectangle _oldRect, _newRect;

	public DragDescriptionHandleCommand(Description desc, Rectangle oldRect) {
		_desc = desc;
		_oldRect = oldRect;
		// The new bounds are read when the edit is built, so it must be created after the drag has
		// resized the description.
		_newRect = desc.getBounds();
	}

	public void undo() throws CannotUndoException {
		super.undo();
		_desc.setBounds(_oldRect);
	}

	public void redo() throws CannotRedoException {
		super.redo();
		_desc.setBounds(_newRect);
	}
}
