/*
 * Resolves a timezone ID to a TimeZone, treating null and "(default)" as the JVM default and
 * "(GMT)" as GMT.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import java.util.TimeZone;

public class TimeZoneService {
	/**
	 * Captured once when the class loads.
	 */
	public static TimeZone _default_timezone = TimeZone.getDefault();
	public static TimeZone _utc_timezone = TimeZone.getTimeZone("GMT");

	private TimeZoneService() {
	}
	
	public static TimeZone getTimeZone(String timezoneId) {
		if (timezoneId == null) {
			return _default_timezone;
		}
		if (timezoneId.equals("(default)")) {
			return _default_timezone;
		}
		if (timezoneId.equals("(GMT)")) {
			return _utc_timezone;
		}
		// TimeZone.getTimeZone returns GMT for IDs it does not recognise.
		return TimeZone.getTimeZone(timezoneId);
	}
}
