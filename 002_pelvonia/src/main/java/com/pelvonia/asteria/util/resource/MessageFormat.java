/*
 * Contract for turning a numeric message code and up to three arguments into text, offered as four
 * parallel method families that each have zero- to three-argument overloads.
 */
package com.pelvonia.asteria.util.resource;

@SuppressWarnings("javadoc")
public interface MessageFormat {
	  /**
	   * ExceptionEx and RuntimeExceptionEx build their messages through the four-argument form of
	   * this method.
	   */
	  String getFormatString(int code);
	  String getFormatString(int code, Object arg1);
	  String getFormatString(int code, Object arg1, Object arg2);
	  String getFormatString(int code, Object arg1, Object arg2, Object arg3);
	  
	public String getFormatMessage(int code);
	public String getFormatMessage(int code, Object arg1);
	public String getFormatMessage(int code, Object arg1, Object arg2);
	public String getFormatMessage(int code, Object arg1, Object arg2, Object arg3);

	public String format(int code);
	public String format(int code, Object arg1);
	public String format(int code, Object arg1, Object arg2);
	public String format(int code, Object arg1, Object arg2, Object arg3);
	
	public String getMessage(int code);
	public String getMessage(int code, Object arg1);
	public String getMessage(int code, Object arg1, Object arg2);
	public String getMessage(int code, Object arg1, Object arg2, Object arg3);
}
