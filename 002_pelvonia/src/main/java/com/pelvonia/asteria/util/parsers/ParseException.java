/*
 * Exception for parser failures that keeps the causing exception, the name of the reporting class
 * and a detail message.
 */
package com.pelvonia.asteria.util.parsers;

public class ParseException extends Exception {

	private static final long serialVersionUID = -6792003502603763094L;
	private String _classname = null;
	private String _message = null;
	private Exception _ex = null;
	/**
	 * The text passed to the superclass joins the cause's message, or its toString when that is
	 * null, with the detail. getMessage below, however, returns only the detail.
	 */
	public ParseException(Exception e, String classname, String message) {
		super (e.getMessage()==null? e.toString() + " [Detail Message] " + message : e.getMessage() + " [Detail Message] " + message);
		_ex = e;
		_classname = classname;
		_message = message;
	}
	public String getClassName() {
		return _classname;
	}
	public void setClassName(String _classname) {
		this._classname = _classname;
	}
	public String getMessage() {
		return _message;
	}
	public void setMessage(String _message) {
		this._message = _message;
	}
	public Exception getException()
	{
		return _ex;
	}
	public void setException(Exception _ex)
	{
		this._ex = _ex;
	}
}
