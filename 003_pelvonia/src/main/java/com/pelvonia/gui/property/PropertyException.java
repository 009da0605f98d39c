package com.pelvonia.gui.property;

/**
 * Thrown when a property refuses a value, for example a value that cannot be converted to the
 * property's type or that a listener vetoes.
 */
public class PropertyException extends Exception {
	private static final long serialVersionUID = 1L;

	public PropertyException() {
		super();
	}

	public PropertyException(String msg) {
		super(msg);
	}

	public PropertyException(Throwable cause) {
		super(cause);
	}

	public PropertyException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
