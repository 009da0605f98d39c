/*
 * Thrown when a spec's stream type differs from the type a validator requires; the message quotes
 * the spec's type.
 */
package com.pelvonia.asteria.validator;

public class WrongStreamTypeException extends InvalidValidationSpecificationException {
	public WrongStreamTypeException(String streamType) {
		this.streamType = streamType;
	}
	
	public String getMessage() {
		return "Stream type \"" + streamType + "\" doesn't match validator";
	}
	
	private String streamType;
}
