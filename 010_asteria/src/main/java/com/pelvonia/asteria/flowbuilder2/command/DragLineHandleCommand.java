/*
 * Undoes and redoes a drag of a link line's handle by copying a saved line shape into the link's
 * existing line and then revalidating the link.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.gui.line.LinkLine;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class DragLineHandleCommand extends AbstractUndoableEdit {
	private Link _link;
	private LinkLine _originalLine;
	private LinkLine _newLine;

	public DragLineHandleCommand(Link link, LinkLine originalLine) {
		super();
		_link = link;
		_originalLine = originalLine;

		// Snapshot of the line after the drag, taken at construction, with handles off and the
		// stroke cleared so that the copy carries no display state.
		_newLine = (LinkLine) link.getLinkLine().clone();
		_newLine.setDrawHandles(false);
		_newLine.setStroke(null);
	}

	public void undo() throws CannotUndoException {
		super.undo();
		// assign copies into the link's own line object rather than replacing it, and validate
		// then refreshes the link.
		_link.getLinkLine().assign(_originalLine);
		_link.validate();
	}

	public void redo() throws CannotRedoException {
		super.redo();
		_link.getLinkLine().assign(_newLine);
		_link.validate();
	}
}
