/*
 * Undoable edit for a connector set's state string. Undo and redo are each offered only when the
 * current state equals the value the previous step left. Undo needs the new value in place and
 * redo needs the old one, so a change made elsewhere blocks both.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ConnectorSetStateChangeCommand extends AbstractUndoableEdit {
	private ConnectorSet _cs;
	private String _oldValue;
	private String _newValue;
	
	public ConnectorSetStateChangeCommand(ConnectorSet cs, String oldValue,
			String newValue) {
		_cs = cs;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		_cs.setState(_oldValue);
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		_cs.setState(_newValue);
	}

	@Override
	public boolean canUndo() {
		// The current state must be non-null here, or the equals call throws; the base-class
		// checks are replaced, not combined.
		return _cs.getState().equals(_newValue);
	}

	@Override
	public boolean canRedo() {
		return _cs.getState().equals(_oldValue);
	}
}
