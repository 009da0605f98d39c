package com.pelvonia.asteria.util.condition;

/**
 * 변수가 전혀 없을때 발생하는 예외(evaluation 함수 형식에 맞지 않는다)
 * 
 *
 */
public class NoVariablesException extends ConditionFilterException {
	private static final long serialVersionUID = 1493852602640947174L;
	
	/**
	 * Has no message, so getMessage() returns null.
	 */
	public NoVariablesException() {
		super();
	}
}
