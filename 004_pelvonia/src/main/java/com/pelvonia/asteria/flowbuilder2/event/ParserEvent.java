/*
 * Reports a parser problem with a message and an id of WARNING or ERROR, plus an optional error
 * code that is 0 until setExceptionErrorCode is called.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventObject;

/**
 * Parser イベント
 *
 */
public class ParserEvent extends EventObject
{
	
	public static final int WARNING = 1;
	public static final int ERROR = 2;
	
	private String _message;
	private int _id;
	private int _exceptionErrorCode;

	/**
	 * コンストラクタ
	 * @param source
	 * @param message
	 * @param id
	 */
	public ParserEvent(Object source, String message, int id)
	{
		super(source);
		_message = message;
		_id = id;
	}
	
	public void setExceptionErrorCode(int code) { this._exceptionErrorCode = code; }	
	public String getMessage() { return _message; }
	public int getId() { return _id; }
	public int getExceptionErrorCode() { return this._exceptionErrorCode; }

}
