/*
 * Undoable edit that records one setter call on an object: undo calls the setter with the old
 * value, and redo calls it with the new value. The setter is given either as a Method or by name.
 * A name is resolved by reflection on first use, and the result is cached.
 */
package com.pelvonia.gui.undo;

import java.lang.reflect.Method;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class SetValueCommand extends AbstractUndoableEdit {
	private Object _object;
	private Object _oldValue;
	private Object _newValue;
	private String _methodName = null;
	private Method _method = null;
	
	public SetValueCommand(Object object, String methodName, Object oldValue,
			Object newValue) {
		_object = object;
		_methodName = methodName;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	public SetValueCommand(Object object, Method method, Object oldValue, Object newValue) {
		_object = object;
		_method = method;
		_oldValue = oldValue;
		_newValue = newValue;
	}
	@Override
	public void undo() throws CannotUndoException {
		// super.undo checks and flips the done state first, so an out-of-order call throws before
		// any value is set.
		super.undo();
		try {
			doSetValue(_oldValue);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CannotUndoException();
		}
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		try {
			doSetValue(_newValue);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CannotRedoException();
		}
	}
	
	private Method getMethod() {
		if (_method == null) {
			// Takes the first public method, inherited ones included, whose name matches.
			// Parameter types are not checked.
			Method[] methods = _object.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				Method m = methods[i];
				if (m.getName().equals(_methodName)) {
					_method = m;
					break;
				}
			}
		}
		return _method;
	}
	private void doSetValue(Object value) throws Exception {
		Method m = getMethod();
		Object[] args = new Object[1];
		args[0] = value;
		m.invoke(_object, args);
	}
}
