package com.pelvonia.swing.undo;

import javax.swing.undo.CannotRedoException;

/**
 * CannotRedoException that carries a message or the cause that stopped the redo.
 */
public class CannotRedoExceptionEx extends CannotRedoException {

	private String _message;

	public CannotRedoExceptionEx(String message) {
		_message = message;
	}

	public CannotRedoExceptionEx(Throwable cause) {
		_message = cause == null ? null : cause.toString();
		initCause(cause);
	}

	public String getMessage() {
		return _message;
	}
}
