/*
 * Condition-filter exception carrying an optional QL string.
 */
package com.pelvonia.asteria.util.condition;

/**
 * 오류의 QL 문제 처리 클래스
 * 
 */
public class IllegalQLException extends ConditionFilterException {
	private static final long serialVersionUID = 5927009507175705509L;
	private String ql;
	
	public IllegalQLException() {
		super();
	}
	
	public IllegalQLException(String ql) {
		super();
		this.ql = ql;
	}
	
	/**
	 * The QL, when given, becomes the message; otherwise super.getMessage() returns null, since no
	 * constructor passes one.
	 */
	public String getMessage() {
		if(this.ql != null) {
			return this.ql;
		} else {
			return super.getMessage();
		}
	}

}
