/*
 * Undoable edit for a connector's name, setting the old name on undo and the new one on redo. Each
 * change is followed by a drawing-data rebuild on the owning component, then state and structure
 * events, in that order.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ConnectorNameChangeCommand extends AbstractUndoableEdit {
	private Component _component;
	private ConnectorSet _cs;
	private Connector _con;
	private String _oldName;
	private String _newName;
	
	public ConnectorNameChangeCommand(Component c, ConnectorSet cs, Connector con, String oldName, String newName) {
		_component = c;
		_cs = cs;
		_con = con;
		_newName = newName;
		_oldName = oldName;
	}

	@Override
	public void redo() throws CannotRedoException {
		_con.setName(_newName);
		// The rebuild comes before the events so listeners read the layout for the new name.
		_component.setupDrawInfo();
		_component.fireStateChanged();
		_component.fireStructureChanged();
	}

	@Override
	public void undo() throws CannotUndoException {
		_con.setName(_oldName);
		_component.setupDrawInfo();
		_component.fireStateChanged();
		_component.fireStructureChanged();
	}
}
