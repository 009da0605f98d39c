/*
 * An undoable edit that can also produce a new edit which counteracts its effect.
 */
package com.pelvonia.gui.undo;

import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public interface ReversibleEdit extends UndoableEdit {
	public UndoableEdit reverse() throws CannotUndoException;
	public boolean canReverse();
}
