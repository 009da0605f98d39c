package com.pelvonia.swing.menu;

/**
 * Thrown when a menu or command bar definition cannot be turned into menus.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String msg) {
		super(msg);
	}

	public ParseException(Throwable cause) {
		super(cause);
	}

	public ParseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
