/*
 * A checked exception that carries a message and a Const.ErrorType classifying the failure.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;

public class RestException extends Exception {
	private Const.ErrorType _errorType;

	public RestException(Const.ErrorType errorType, String message) {
		super(message);
		_errorType = errorType;
	}
	
	public Const.ErrorType getErrorType() {
		return _errorType;
	}
}
