/*
 * Adds or removes a function's input connector set as an undoable edit, rebuilding draw info and
 * notifying listeners after each change. When bAdd is true, redo installs the set and undo clears
 * it; when it is false, the roles swap. canUndo and canRedo compare the function's current set
 * with the expected state. AbstractUndoableEdit.undo and redo call these overrides, so an edit
 * whose function was changed elsewhere throws instead of acting.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.function.Function;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class FunctionInputCommand extends AbstractUndoableEdit {
	private Function _function;
	private ConnectorSet _connectorSet;
	private boolean _bAdd;

	public FunctionInputCommand(Function function, ConnectorSet cs, boolean bAdd) {
		_function = function;
		_connectorSet = cs;
		_bAdd = bAdd;
	}

	public void undo() throws CannotUndoException {
		super.undo();

		if (_bAdd) {
			_function.setInputConnectorSet(null);
		} else {
			_function.setInputConnectorSet(_connectorSet);
		}
		_function.setupDrawInfo();
		_function.fireStateChanged();
	}

	public void redo() throws CannotRedoException {
		super.redo();

		if (_bAdd) {
			_function.setInputConnectorSet(_connectorSet);
		} else {
			_function.setInputConnectorSet(null);
		}
		_function.setupDrawInfo();
		_function.fireStateChanged();
	}

	public boolean canUndo() {
		if (_bAdd) {
			// Undoing an add is allowed only while the function still holds this exact set,
			// compared by reference.
			return (_function.getInputConnectorSet() == _connectorSet);
		} else {
			return (_function.getInputConnectorSet() == null);
		}
	}

	public boolean canRedo() {
		if (_bAdd) {
			return (_function.getInputConnectorSet() == null);
		} else {
			return (_function.getInputConnectorSet() == _connectorSet);
		}
	}
}
