/*
 * Base for Swing actions whose work produces an undoable edit, which the action reports to its
 * manager with itself as the source.
 */
package com.pelvonia.gui.undo;

import javax.swing.AbstractAction;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public abstract class UndoableAction extends AbstractAction {
	private UndoManager _undoManager;
	
	protected UndoableAction(UndoManager um) {
		_undoManager = um;
	}
	
	public UndoManager getUndoManager() {
		return _undoManager;
	}
	
	protected void undoableEditHappened(UndoableEdit undo) {
		// With no manager or no edit, nothing is recorded.
		if (_undoManager == null || undo == null) {
			return;
		}
		UndoableEditEvent e = new UndoableEditEvent(this, undo);
		_undoManager.undoableEditHappened(e);
	}
	
}
