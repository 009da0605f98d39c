/*
 * Carries a parser message with an id meant to be WARNING or ERROR.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventObject;

/**
 * 解析用イベントクラス
 */
public class ParserEvent extends EventObject {
	public static final int WARNING = 1;
	public static final int ERROR   = 2;
	
	private String _message;
	private int _id;
	
	/**
	 * Any int is accepted as the id; nothing limits it to the two constants.
	 */
	public ParserEvent(Object source, String message, int id) {
		super(source);
		_message = message;
		_id = id;
	}
	
	public String getMessage() {
		return _message;
	}
	
	public int getId() {
		return _id;
	}
}
