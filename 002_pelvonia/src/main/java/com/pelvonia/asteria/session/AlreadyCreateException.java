/*
 * Unchecked exception that signals a repeated creation; the Object constructor uses the given
 * object's class name as the message.
 */
package com.pelvonia.asteria.session;

public class AlreadyCreateException extends RuntimeException {

	private static final long serialVersionUID = 4057266320334089198L;

	public AlreadyCreateException() {
		super();
	}

	public AlreadyCreateException(String msg) {
		super(msg);
	}

	public AlreadyCreateException(Object o) {
		super(o.getClass().getName());
	}
}
