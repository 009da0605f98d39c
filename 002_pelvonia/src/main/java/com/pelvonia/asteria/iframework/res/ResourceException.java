package com.pelvonia.asteria.iframework.res;

/**
 * Thrown when a resource of the install or data folder cannot be read. An IOException, as the
 * callers that read resources through ResourceManager handle it.
 */
public class ResourceException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResourceException(Throwable cause) {
		super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}
}
