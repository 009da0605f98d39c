/*
 * Checked exception for failures while parsing or rendering a report. When built around another
 * exception, getMessage returns that exception's message instead of its own.
 */
package com.pelvonia.asteria.pdf;

public class PDFRenderingException extends Exception {

	private Exception wrapped;
	
	public PDFRenderingException() {
		super();
	}
	
	public PDFRenderingException(String msg) {
		super(msg);
	}
	
	public PDFRenderingException(Exception e) {
		wrapped = e;
	}

	@Override
	public String getMessage() {
		if (wrapped != null) {
			return wrapped.getMessage();
		} else {
			return super.getMessage();
		}
	}
	
	

}
