package com.pelvonia.asteria.iframework.res;

import java.io.IOException;

/**
 * Thrown when a resource of the install or data folder cannot be read.
 */
public class ResourceException extends IOException {
	private static final long serialVersionUID = 1L;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(Throwable cause) {
		this(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}

	protected ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
