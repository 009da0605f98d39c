/*
 * Undoable edit for sub-connectors added to or removed from a connector set. It covers either one
 * connector or a contiguous run starting at an index. The bAdd flag picks the direction: for an
 * add, redo inserts and undo removes, and for a remove it is the reverse. canUndo and canRedo
 * first check the set's current contents, so a step is refused when the set no longer matches what
 * the command expects. After each change the component rebuilds drawing data and fires state and
 * structure events.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ConnectorCommand extends AbstractUndoableEdit {
	private Component _component;
	private ConnectorSet _cs;
	private List<Connector> _list;
	private Connector _con;
	private int _idx;
	/**
	 * True when the recorded action was an insertion.
	 */
	private boolean _bAdd;
	
	public ConnectorCommand(Component c, ConnectorSet cs, Connector con, int idx, boolean bAdd) {
		_component = c;
		_cs = cs;
		_con = con;
		_idx = idx;
		_bAdd = bAdd;
	}
	
	public ConnectorCommand(Component c, ConnectorSet cs, List<Connector> list, int idx, boolean bAdd) {
		_component = c;
		_cs = cs;
		_list = list;
		_idx = idx;
		_bAdd = bAdd;
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		if (_bAdd) {
			doRemove();
		} else {
			doAdd();
		}
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		if (_bAdd) {
			doAdd();
		} else {
			doRemove();
		}
	}
	
	private void doAdd() {
		if (_list != null) {
			int idx = _idx;
			// Inserting each connector at a rising index keeps the list order: with idx 2 and [a,
			// b], a goes to 2 and b to 3.
			for (Connector con : _list) {
				_cs.insertSubConnector(con, idx);
				idx++;
			}
		} else {
			_cs.insertSubConnector(_con, _idx);
		}
		_component.setupDrawInfo();
		_component.fireStateChanged();
		_component.fireStructureChanged();
	}
	
	private void doRemove() {
		if (_list != null) {
			for (int i = _list.size() -1 ; i >= 0 ; i--) {
				_cs.removeSubConnector(_list.get(i));
			}
		} else {
			_cs.removeSubConnector(_con);
		}
		_component.setupDrawInfo();
		_component.fireStateChanged();
		_component.fireStructureChanged();
	}
	
	public boolean canUndo() {
		if (_bAdd) {
			return checkRemove();
		} else {
			return checkAdd();
		}
	}
	
	public boolean canRedo() {
		if (_bAdd) {
			return checkAdd();
		} else {
			return checkRemove();
		}
	}
	
	/**
	 * An add is allowed only when none of the connectors is already in the set and the start index
	 * fits the current count. A run may start at the count, but a single connector needs an index
	 * below it: with 3 connectors, a run at 3 passes while a single connector at 3 fails.
	 */
	private boolean checkAdd() {
		if (_list != null) {
			for (Connector con : _list) {
				if (_cs.indexOfSubConnector(con) != -1) {
					return false;
				}
			}
			if (_idx > _cs.getConnectorCount()) {
				return false;
			}
		} else {
			if (_cs.indexOfSubConnector(_con) != -1) {
				return false;
			}
			if (_idx >= _cs.getConnectorCount()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A remove is allowed only when each connector sits exactly where it was recorded. For a run
	 * at 2 with [a, b], a must be at 2 and b at 3; a connector missing from the set gives -1 and
	 * fails.
	 */
	private boolean checkRemove() {
		if (_list != null) {
			int idx = _idx;
			for (Connector con : _list) {
				if (_cs.indexOfSubConnector(con) != idx) {
					return false;
				}
				idx++;
			}
		} else {
			if (_cs.indexOfSubConnector(_con) != _idx) {
				return false;
			}
		}
		return true;
	}
}
