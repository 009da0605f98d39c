/*
 * Describes when a schedule ends, either at a fixed Date or after a number of executions, as
 * recorded by the type field. The date constructors build an absolute time from calendar fields or
 * an offset from now, and the count constructor switches the type to COUNT. Only the field for the
 * chosen type is set, so getTime is null for a count lifetime and getCount is 0 for a date
 * lifetime.
 */
package com.pelvonia.asteria.schedule;

import java.util.Calendar;
import java.util.Date;

public class ScheduleLifetime
{
	public static final class LifetimeType
	{
		public static final LifetimeType DATE = new LifetimeType("Date");
		public static final LifetimeType COUNT = new LifetimeType("Count");

		private String _name;
		private LifetimeType(String name) { _name = name; }

		public String toString()
		{
			return new StringBuilder(64).append("LifetimeType(").append(_name).append(')').toString();
		}

		public boolean equals(Object obj)
		{
			if (obj instanceof LifetimeType)
				return _name.equals(((LifetimeType)obj)._name);
			return false;
		}

		public String marshall()
		{
			return _name;
		}

		/**
		 * Maps a marshalled name back to its shared constant; an unknown name gives null.
		 */
		public static LifetimeType unmarshall(String name)
		{
			if (name.equals(DATE.marshall()))
				return DATE;
			else if (name.equals(COUNT.marshall()))
				return COUNT;
			else
				return null;
		}
	}

	private LifetimeType _lifetimeType = LifetimeType.DATE;
	private Date _date;
	private long _count;


	public ScheduleLifetime(Date time)
	{
		_date = time;
	}

	public ScheduleLifetime(int year, int month, int day, int hour, int minute, int second)
	{
		Calendar cal = Calendar.getInstance();
		// Months arrive 1-based and are shifted to Calendar's 0-based index, so month 3 becomes
		// index 2, March. Milliseconds are not set and keep their value from the moment the
		// Calendar was created.
		cal.set(year, month - 1, day, hour, minute, second);
		_date = cal.getTime();
	}
	/*
	 * For UTC time, set isUTC = true
	 */
	public ScheduleLifetime(int year, int month, int day, int hour, int minute, int second, boolean isUTC)
	{
		// Reads the fields in ScheduleItem's UTC or local time zone instead of the default one.
		Calendar cal = Calendar.getInstance((isUTC ? ScheduleItem.getUTCTimeZone() : ScheduleItem.getLocalTimeZone()));
		cal.set(year, month - 1, day, hour, minute, second);
    	_date = cal.getTime();
	}

	public ScheduleLifetime(int hour, int minute, int second)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());

		// Offsets are added to the current time, so (1, 30, 0) ends 90 minutes after construction;
		// Calendar.add carries overflow into larger fields.
		cal.add(Calendar.HOUR_OF_DAY, hour);
		cal.add(Calendar.MINUTE, minute);
		cal.add(Calendar.SECOND, second);
		_date = cal.getTime();
	}

	public ScheduleLifetime(int minute, int second)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());

		cal.add(Calendar.MINUTE, minute);
		cal.add(Calendar.SECOND, second);
		_date = cal.getTime();
	}

	public ScheduleLifetime(int second)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());

		cal.add(Calendar.SECOND, second);
		_date = cal.getTime();
	}

	/**
	 * Initializes the schedule lifetime using a execution count instead of a Date object
	 */
	public ScheduleLifetime(long count) throws IllegalArgumentException
	{
		if (count <= 0)
			throw new IllegalArgumentException();
		_lifetimeType = LifetimeType.COUNT;
		_count = count;
	}

	public LifetimeType getType()
	{
		return _lifetimeType;
	}

	public Date getTime()
	{
		return _date;
	}

	public long getCount()
	{
		return _count;
	}

	public String toString()
	{
		StringBuilder buff = new StringBuilder(128);
		buff.append("ScheduleLifetime[").append(_lifetimeType);
		// Count lifetimes print the count, all others the date in local form.
		if(LifetimeType.COUNT.equals(_lifetimeType))
			buff.append(", ").append(_count);
		else
			buff.append(", ").append(ScheduleItem.getLocalDatetimeString(_date));

		buff.append(']');
		return buff.toString();
	}
}
