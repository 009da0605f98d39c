/*
 * Checked exception for rendering failures. When it wraps another exception, the wrapped
 * exception's message replaces its own.
 */
package com.pelvonia.asteria.pdf;

public class PDFRenderingException extends Exception {
	private static final long serialVersionUID = -9025078389332444664L;
	private Exception wrapped;

	public PDFRenderingException() {
	}

	public PDFRenderingException(String s) {
		super(s);
	}

	public PDFRenderingException(Exception wrapped) {
		this.wrapped = wrapped;
	}

	public String getMessage() {
		if (wrapped != null)
			return wrapped.getMessage();
		else
			return super.getMessage();
	}
}
