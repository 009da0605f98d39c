/*
 * Hands out one lazily created UTC Calendar. Every caller receives the same mutable instance.
 */
package com.pelvonia.asteria.flowmetrics.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtil {
	private static class UTCCalendarHolder {
		static final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

	public static Calendar getUTC() {
		return UTCCalendarHolder.cal;
	}
	
}
