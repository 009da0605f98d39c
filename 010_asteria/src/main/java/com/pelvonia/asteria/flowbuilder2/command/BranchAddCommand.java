/*
 * Undoable edit for output connector sets added to a component, in one of two modes. Either a
 * whole list is appended in order, or one set is inserted at a known index. Redo adds them and
 * undo removes them. Both finish by rebuilding drawing data and firing a state change. A non-null
 * list field marks list mode.
 */
package com.pelvonia.asteria.flowbuilder2.command;

import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class BranchAddCommand extends AbstractUndoableEdit {
	private Component _component;
	private List _list;
	private ConnectorSet _cs;
	private int _idx;
	
	public BranchAddCommand(Component c, List list) {
		_component = c;
		_list = list;
	}
	
	public BranchAddCommand(Component c, ConnectorSet cs, int idx) {
		_component = c;
		_cs = cs;
		_idx = idx;
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		if (_list != null) {
			// The listed sets are removed from last to first.
			for (int i = _list.size() -1 ; i >= 0 ; i--) {
				ConnectorSet cs = (ConnectorSet) _list.get(i);
				_component.removeOutputConnectorSet(cs);
			}
		} else {
			_component.removeOutputConnectorSet(_cs);
		}
		_component.setupDrawInfo();
		_component.fireStateChanged();
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		if (_list != null) {
			for (int i = 0 ; i < _list.size() ; i++) {
				ConnectorSet cs = (ConnectorSet) _list.get(i);
				_component.addOutputConnectorSet(cs);
			}
		} else {
			// A single set goes back to its recorded position rather than to the end.
			_component.insertOutputConnectorSet(_cs, _idx);
		}
		_component.setupDrawInfo();
		_component.fireStateChanged();
	}

}
