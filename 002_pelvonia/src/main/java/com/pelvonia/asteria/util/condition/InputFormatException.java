package com.pelvonia.asteria.util.condition;

/**
 * 입력 형식이 기존 설정과 맞지 않을때 발생하는 예외
 * 
 */
public class InputFormatException extends ConditionFilterException {
	private static final long serialVersionUID = 8310548726373503686L;
	
	/**
	 * Has no message, so getMessage() returns null.
	 */
	public InputFormatException() {
		super();
	}
}
