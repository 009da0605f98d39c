/*
 * Common parent of WrongStreamTypeException and InvalidConditionSpecificationException.
 */
package com.pelvonia.asteria.validator;

public class InvalidValidationSpecificationException extends ValidationException {
	public InvalidValidationSpecificationException() { super(); }
	public InvalidValidationSpecificationException(String m) { super(m); }
}
