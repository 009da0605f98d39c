package com.pelvonia.asteria.iframework.res;

/**
 * Thrown when resources.csv holds no row for the asked reference or file.
 */
public class ResourceNotFoundException extends ResourceException {
	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String reference) {
		super(reference);
	}

	public ResourceNotFoundException(Throwable cause) {
		super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}
}
