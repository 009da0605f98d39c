/*
 * Undoable edit that reorders a connector's links. It passes the ordering from before the sort to
 * sortLink on undo and the sorted ordering on redo, reusing the same stored lists on each call.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.Connector;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ConnectorSortCommand extends AbstractUndoableEdit {
	private Connector _con;
	private List _oldList;
	private List _newList;
	
	public ConnectorSortCommand(Connector con, List oldList, List newList) {
		_con = con;
		_oldList = oldList;
		_newList = newList;
	}
	
	public void undo() throws CannotUndoException {
		super.undo();
		_con.sortLink(_oldList);
	}
	
	public void redo() throws CannotRedoException {
		super.redo();
		_con.sortLink(_newList);
	}
}
