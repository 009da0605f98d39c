package com.pelvonia.asteria.iframework.res;

/**
 * Thrown when a resource of the install or data folder cannot be read.
 */
public class ResourceException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(Throwable cause) {
		super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}
}
