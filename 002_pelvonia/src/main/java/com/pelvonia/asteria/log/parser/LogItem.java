/*
 * Holds one parsed log line and writes it back as "[date] LEVEL [category,thread] message"; the
 * date stays as raw text, and the static format converts it to and from Date when needed.
 */
package com.pelvonia.asteria.log.parser;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 로그 한 라인 정보
 * 일자 + Level + (Category) + Thread + Message
 */
public class LogItem implements Serializable {
	
	/**
	 * Shared static state: changing it through setDateFormat changes parsing and formatting for
	 * every item at once.
	 */
	private static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS zzz";
	
	public static String getDateFormat()
	{
		return DATE_FORMAT;
	}
	
	public static void setDateFormat(String s)
	{
		DATE_FORMAT = s;
	}
		
	/**
	 * A new SimpleDateFormat is built per call, so no formatter instance is shared between
	 * callers.
	 */
	public static Date parseDate(String s) throws ParseException  {
		return (new SimpleDateFormat(DATE_FORMAT)).parse(s);
	}
	
	public static String formatDate(Date d)  {
		return (new SimpleDateFormat(DATE_FORMAT)).format(d);

	}
	
	/** log 라인번호 */
	private long _lineNumber;
	
	/** 로그 레벨 (ERROR, INFO등등) */
	private String _level = null;
	
	/** 로그 일자를 문자 그대로 저장 */
	private String _dateStr = null;
	
	private String _category = null;
		
	private String _thread = null;
	
	private String _message = null;
	
	public LogItem(long lineNumber)
	{
		_lineNumber = lineNumber;
	}
	
	public long getLineNumber() {
		return _lineNumber;
	}
	
	public void setLineNumber(long lineNumber)
	{
		_lineNumber = lineNumber;
	}
	
	public String getDateStr() {
		return _dateStr;
	}
	
	public void setDateStr(String s) {
		_dateStr = s;
	}
	/**
	 * Reformats the stored text by first parsing it with the shared format; null text, or text
	 * that does not fit that format, gives null instead of an exception.
	 */
	public String getDateStr(String format) { 
		if (_dateStr == null) return null;
		try {
			Date d = parseDate(_dateStr);
			return (new SimpleDateFormat(format)).format(d);
		} catch (ParseException e) {
			return null;
		}
	}
	
	public String getLevel()
	{
		return _level;
	}
	
	public void setLevel(String s)
	{
		_level = s;		
	}
	
	public String getCategory()
	{
		return _category;
	}
	
	public void setCategory(String s)
	{
		_category = s;
	}
	
	public String getThreadName()
	{
		return _thread;
	}
	
	public void setThreadName(String s)
	{
		_thread = s;
	}
	
	public String getMessage()
	{
		return _message;
	}
	
	public void setMessage(String s)
	{
		_message = s;
	}
	
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		//[일자] LEVEL [category,thread] message
		buf.append('[').append(_dateStr).append("] ");
		// Pads the level with two spaces, then cuts it to five chars: "INFO" prints as "INFO ",
		// "ERROR" stays, and "WARNING" becomes "WARNI"; a level under three chars makes substring
		// throw.
		String s = _level + "  ";
		buf.append(s.substring(0,5)).append(" [");
		buf.append(_category).append(',').append(_thread).append("] ");
		buf.append(_message);
		return buf.toString();
	}
	
	static final long serialVersionUID = -2629636154074913875L;
}
