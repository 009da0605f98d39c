/*
 * Reports an unknown condition-set logic keyword; a null or empty keyword produces the message "No
 * logic specified" instead.
 */
package com.pelvonia.asteria.validator;

public class InvalidConditionSetSpecificationException extends ValidationException {
	public InvalidConditionSetSpecificationException(String unknownLogic) {
		this.unknownLogic = unknownLogic;
	}
	
	public String getMessage() {
		if ((unknownLogic != null) && (unknownLogic.length() > 0))
			return "Invalid logic specification \"" + unknownLogic + "\"";
		else
			return "No logic specified";
	}
	
	private String unknownLogic;
}
