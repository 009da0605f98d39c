/*
 * A checked exception offering the four standard Exception constructors; it adds no state of its
 * own.
 */
package com.pelvonia.gui.util;

public class AssignException extends Exception {
	public AssignException() {
		super();
	}
	
	public AssignException(String msg) {
		super(msg);
	}
	
	public AssignException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public AssignException(Throwable cause) {
		super(cause);
	}

}
