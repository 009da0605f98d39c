package com.pelvonia.asteria.schedule;

/**
 * <p>Too much time difference with now is not accepted.</p>
 */
public class TooMuchTimeDifferenceException extends Exception {
	private static final long serialVersionUID = -8425275646825487083L;

	public TooMuchTimeDifferenceException() {
		super();
	}

	public TooMuchTimeDifferenceException(String s) {
		super(s);
	}

}
