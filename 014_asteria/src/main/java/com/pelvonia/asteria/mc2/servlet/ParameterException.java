package com.pelvonia.asteria.mc2.servlet;

import com.pelvonia.asteria.mc2.McException;

/**
 * A required request parameter is missing or empty.
 */
public class ParameterException extends McException {

	public ParameterException(String message) {
		super(message);
	}
}
