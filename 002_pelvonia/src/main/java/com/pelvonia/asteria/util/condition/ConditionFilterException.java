/*
 * Checked exception for failures while judging a message against a condition; both constructors
 * pass straight to Exception.
 */
package com.pelvonia.asteria.util.condition;

/**
 * Condition 판정 예외
 * 
 *
 */
public class ConditionFilterException extends Exception {
	private static final long serialVersionUID = -4238885801815754072L;

	public ConditionFilterException() {
		super();
	}
	
	public ConditionFilterException(String msg) {
		super(msg);
	}
}
