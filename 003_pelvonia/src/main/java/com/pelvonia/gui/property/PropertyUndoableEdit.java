/*
 * Undoable record of one property value change, holding the property with its old and new values.
 * Undo and redo write those values back, and reverse applies the old value as a new change.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.resource.Resource;
import com.pelvonia.gui.undo.ReversibleEdit;
import com.pelvonia.swing.undo.CannotRedoExceptionEx;
import com.pelvonia.swing.undo.CannotUndoExceptionEx;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class PropertyUndoableEdit extends AbstractUndoableEdit implements
		ReversibleEdit {
	private Property _prop;

	private Object _oldValue;

	private Object _newValue;

	public PropertyUndoableEdit(Property prop, Object oldValue, Object newValue) {
		_prop = prop;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	public Property getProperty() {
		return _prop;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}

	public void undo() throws CannotUndoException {
		// super.undo checks and updates the done state; the value is then set with undo off, so no
		// extra edit is made, and a failure becomes CannotUndoExceptionEx.
		super.undo();
		try {
			_prop.setValue(_oldValue, false);
		} catch (PropertyException e) {
			throw new CannotUndoExceptionEx(e);
		}
	}

	public void redo() throws CannotRedoException {
		super.redo();
		try {
			_prop.setValue(_newValue, false);
		} catch (PropertyException e) {
			throw new CannotRedoExceptionEx(e);
		}
	}

	public UndoableEdit reverse() throws CannotUndoException {
		try {
			// Uses the one-argument setValue and returns the edit it yields, leaving this edit's
			// state untouched.
			return _prop.setValue(_oldValue);
		} catch (PropertyException e) {
			throw new CannotUndoExceptionEx(e);
		}
	}

	public boolean canReverse() {
		return true;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(128);
		// The label is the localized change text, then owner#name when there is an owner,
		// otherwise just the name.
		buf.append(Resource.getString("Property.Change")).append(": ");
		if (_prop.getOwner() != null) {
			buf.append(_prop.getOwner().getName()).append("#");
		}
		buf.append(_prop.getName());
		return buf.toString();
	}
}
