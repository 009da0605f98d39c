package com.pelvonia.asteria.flowbuilder2.util;

import com.pelvonia.asteria.value.FlowDateFormat;

import java.text.ParseException;
import java.util.Date;

/**
 * Text form of the times kept in builder files, the flow date form of value.FlowDateFormat (as a
 * DateTime Value writes it, for example "2008-04-01T13:05:09.120 JST"), in which the converter and
 * a server home stamp them too. toString writes it and parse reads it back to the same millisecond.
 */
public class DateUtil
{
	private DateUtil()
	{
	}

	public static String toString(long time)
	{
		return FlowDateFormat.getThreadInstance().format(new Date(time));
	}

	/**
	 * A null or unreadable text throws ParseException; an empty one (a date the file leaves out, as
	 * a local project leaves out fb:modified) gives the current time, as a new binder has.
	 */
	public static Date parse(String s) throws ParseException
	{
		if (s == null) {
			throw new ParseException("null", 0);
		}
		if (s.trim().length() == 0) {
			return new Date();
		}
		return FlowDateFormat.getThreadInstance().parse(s.trim());
	}
}
