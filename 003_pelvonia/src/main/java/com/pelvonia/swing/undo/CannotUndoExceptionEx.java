package com.pelvonia.swing.undo;

import javax.swing.undo.CannotUndoException;

/**
 * CannotUndoException that carries a message or the cause that stopped the undo.
 */
public class CannotUndoExceptionEx extends CannotUndoException {

	private String _message;

	public CannotUndoExceptionEx(String message) {
		_message = message;
	}

	public CannotUndoExceptionEx(Throwable cause) {
		_message = cause == null ? null : cause.toString();
		initCause(cause);
	}

	public String getMessage() {
		return _message;
	}
}
