/*
 * Checked base exception declared by the validator constructors and methods.
 */
package com.pelvonia.asteria.validator;

public class ValidationException extends Exception {
	public ValidationException() { super(); }
	public ValidationException(String m) { super(m); }
}
