/*
 * Switches a component's log item between an old and a new value on undo and redo.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.LogItem;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class LogItemChangeCommand extends AbstractUndoableEdit {
	private Component _component;
	private LogItem _oldItem;
	private LogItem _newItem;

	/**
	 * Both items are stored as given and passed to setLogItem unchanged, including null.
	 */
	public LogItemChangeCommand(Component component, LogItem oldItem, LogItem newItem) {
		_component = component;
		_oldItem = oldItem;
		_newItem = newItem;
	}

	public void undo() throws CannotUndoException {
		super.undo();
		_component.setLogItem(_oldItem);
	}

	public void redo() throws CannotRedoException {
		super.redo();
		_component.setLogItem(_newItem);
	}
}
