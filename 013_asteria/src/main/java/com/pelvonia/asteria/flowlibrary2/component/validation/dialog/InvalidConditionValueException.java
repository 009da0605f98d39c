/*
 * Condition parser error that keeps the condition number it was created with, which
 * getConditionNumber returns.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

public class InvalidConditionValueException extends ConditionParserException {
	private int conditionNumber;

	public InvalidConditionValueException(int conditionNumber) {
		this.conditionNumber = conditionNumber;
	}

	public int getConditionNumber() {
		return conditionNumber;
	}
}
