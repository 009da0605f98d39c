package com.pelvonia.asteria.flowbuilder2.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text form of the times kept in builder files, for example "2008-04-01 13:05:09.120 +0900".
 * toString writes it and parse reads it back to the same millisecond.
 */
public class DateUtil
{
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

	private DateUtil()
	{
	}

	public static String toString(long time)
	{
		return new SimpleDateFormat(FORMAT).format(new Date(time));
	}

	/**
	 * A null or unreadable text throws ParseException.
	 */
	public static Date parse(String s) throws ParseException
	{
		if (s == null) {
			throw new ParseException("null", 0);
		}
		return new SimpleDateFormat(FORMAT).parse(s.trim());
	}
}
