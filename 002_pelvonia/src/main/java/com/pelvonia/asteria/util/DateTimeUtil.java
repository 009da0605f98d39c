/*
 * Converts LocalTime and LocalDate to and from ISO-8601 text. Text that does not match throws
 * DateTimeParseException.
 */
package com.pelvonia.asteria.util;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class DateTimeUtil {

	public static String formatLocalTime(LocalTime localTime) {
		return localTime.format(DateTimeFormatter.ISO_LOCAL_TIME);
	}

	/**
	 * Parsing accepts times with or without seconds and fraction, such as 13:05 or 13:05:30.5.
	 */
	public static LocalTime parseLocalTime(String timeString) {
		return LocalTime.parse(timeString, DateTimeFormatter.ISO_LOCAL_TIME);
	}

	public static String formatLocalDate(LocalDate localDate) {
		return localDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
	}

	public static LocalDate parseLocalDate(String dateString) {
		return LocalDate.parse(dateString, DateTimeFormatter.ISO_LOCAL_DATE);
	}
}
