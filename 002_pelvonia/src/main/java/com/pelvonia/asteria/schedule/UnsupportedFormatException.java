package com.pelvonia.asteria.schedule;

/**
 * Exception on error to check supported schedule item.
 */
public class UnsupportedFormatException extends ScheduleException {
	private static final long serialVersionUID = 4869535625775148742L;

	public UnsupportedFormatException() {
		super();
	}

	public UnsupportedFormatException(String s) {
		super(s);
	}

}
