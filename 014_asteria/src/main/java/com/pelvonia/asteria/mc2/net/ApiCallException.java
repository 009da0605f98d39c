package com.pelvonia.asteria.mc2.net;

import com.pelvonia.asteria.mc2.McException;

/**
 * Calling the management API failed: the request could not be sent or the reply could not be
 * read.
 */
public class ApiCallException extends McException {

	public ApiCallException(Throwable cause) {
		super(cause);
	}
}
