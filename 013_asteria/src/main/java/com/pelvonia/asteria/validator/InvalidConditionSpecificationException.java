/*
 * Signals a bad condition, built either from an unknown type name or from the offending Condition.
 */
package com.pelvonia.asteria.validator;

import com.pelvonia.asteria.validator.conditions.Condition;

public class InvalidConditionSpecificationException extends InvalidValidationSpecificationException {
	public InvalidConditionSpecificationException(String unknownType) {
		this.unknownType = unknownType;
	}
	
	public InvalidConditionSpecificationException(Condition item) {
		this.item = item;
	}

	/**
	 * A stored Condition takes priority over the type name, and with neither set the message is
	 * generic.
	 */
	public String getMessage() {
		if (item != null)
			return "Invalid Condition specification : " + item.getIdentity();
		else if (unknownType != null)
			return "Unknown Condition type \"" + unknownType + "\"";
		else
			return "Invalid Condition specification";
	}
	
	private String unknownType;
	private Condition item;
}
