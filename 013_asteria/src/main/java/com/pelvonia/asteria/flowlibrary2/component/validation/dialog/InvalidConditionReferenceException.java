/*
 * Condition parser error that records the id it was created with.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

class InvalidConditionReferenceException extends ConditionParserException {
	private int id;
	
	public InvalidConditionReferenceException(int id) {
		this.id = id;
	}
}
