/*
 * Formats instants as text in the GMT time zone, whatever the JVM's default zone is. Each method
 * builds a fresh GMT Calendar, moves it to the given instant when one is supplied, and otherwise
 * leaves it at the current time. Fields are appended one by one to a StringBuilder, with a leading
 * "0" added to any single-digit day, month, hour, minute or second. All methods are static and
 * share no state.
 */
package com.pelvonia.asteria.iframework;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** InetDate */
public class InetDate {

	//
	// Date
	//
	/** getDateTime
	 * @return 日時
	 */
	public static String getDateTime() {
		// Passing 0 makes the overload below keep the calendar at the current time.
		return(getDateTime(0));
	}
	/** getDateTime
	 * @param tm 時刻
	 * @return 日時
	 */
	public static String getDateTime(long tm) {
		// Builds a string such as "Fri, 02 Jan <year> 00:00:00 GMT": abbreviated weekday,
		// two-digit day, abbreviated month, year, 24-hour time, then the fixed " GMT" suffix.
		StringBuilder buff = new StringBuilder("");
		Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

		// A value of 0 means "now", so this method cannot format the instant at millisecond 0
		// itself.
		if (tm != 0) {
			Date dt = new Date(tm);
			rightNow.setTime(dt);
		}

		// If DAY_OF_WEEK ever falls outside the seven cases, nothing is appended and the string
		// starts with ", ".
		switch (rightNow.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				buff.append("Sun");
				break;
			case Calendar.MONDAY:
				buff.append("Mon");
				break;
			case Calendar.TUESDAY:
				buff.append("Tue");
				break;
			case Calendar.WEDNESDAY:
				buff.append("Wed");
				break;
			case Calendar.THURSDAY:
				buff.append("Thu");
				break;
			case Calendar.FRIDAY:
				buff.append("Fri");
				break;
			case Calendar.SATURDAY:
				buff.append("Sat");
				break;
			default:
				break;
		}
		buff.append(", ");
		if (rightNow.get(Calendar.DATE) < 10) {
			buff.append("0");
		}
		buff.append(rightNow.get(Calendar.DATE));
		buff.append(" ");
		// Calendar.MONTH is zero-based, so the cases compare against the JANUARY to DECEMBER
		// constants rather than the numbers 1 to 12.
		switch (rightNow.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
				buff.append("Jan");
				break;
			case Calendar.FEBRUARY:
				buff.append("Feb");
				break;
			case Calendar.MARCH:
				buff.append("Mar");
				break;
			case Calendar.APRIL:
				buff.append("Apr");
				break;
			case Calendar.MAY:
				buff.append("May");
				break;
			case Calendar.JUNE:
				buff.append("Jun");
				break;
			case Calendar.JULY:
				buff.append("Jul");
				break;
			case Calendar.AUGUST:
				buff.append("Aug");
				break;
			case Calendar.SEPTEMBER:
				buff.append("Sep");
				break;
			case Calendar.OCTOBER:
				buff.append("Oct");
				break;
			case Calendar.NOVEMBER:
				buff.append("Nov");
				break;
			case Calendar.DECEMBER:
				buff.append("Dec");
				break;
			default:
				break;
		}
		buff.append(" ");
		// The year is appended without padding, unlike the other numeric fields.
		buff.append(rightNow.get(Calendar.YEAR));
		buff.append(" ");
		// HOUR_OF_DAY runs from 0 to 23, so the time is in 24-hour form.
		if (rightNow.get(Calendar.HOUR_OF_DAY) < 10) {
			buff.append("0");
		}
		buff.append(rightNow.get(Calendar.HOUR_OF_DAY));
		buff.append(":");
		if (rightNow.get(Calendar.MINUTE) < 10) {
			buff.append("0");
		}
		buff.append(rightNow.get(Calendar.MINUTE));
		buff.append(":");
		if (rightNow.get(Calendar.SECOND) < 10) {
			buff.append("0");
		}
		buff.append(rightNow.get(Calendar.SECOND));
		buff.append(" GMT");

		String result = buff.toString();

		return(result);
	}

	//
	// Date
	//
	/** getDate
	 * @param delimited true=区切り文字を付加, false=区切り文字を付加しない
	 * @return 日付
	 */
	public static String getDate(boolean delimited) {
		// A null date makes the two-argument overload use the current time.
		return(getDate(delimited, null));
	}

	//
	// Time
	//
	/** getTime
	 * @return 時刻
	 */
	public static String getTime() {
		// A null date makes the one-argument overload use the current time.
		return(getTime(null));
	}

	//
	// Date
	//
	/** getDate
	 * @param delimited true=区切り文字を付加, false=区切り文字を付加しない
	 * @param dt 日付
	 * @return 日付
	 */
	public static String getDate(boolean delimited, Date dt) {
		StringBuilder buff = new StringBuilder("");
		// Produces "YYYY-MM-DD" when delimited is true and "YYYYMMDD" when it is false.
		Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

		if (dt != null) {
			rightNow.setTime(dt);
		}

		buff.append(rightNow.get(Calendar.YEAR));
		if (delimited)
			buff.append("-");
		// One is added because MONTH is zero-based: MONTH 2 (March) becomes "03".
		if (rightNow.get(Calendar.MONTH) + 1 < 10) {
			buff.append("0");
		}
		buff.append(rightNow.get(Calendar.MONTH) + 1);
		if (delimited)
			buff.append("-");

		if (rightNow.get(Calendar.DATE) < 10) {
			buff.append("0");
		}
		buff.append(rightNow.get(Calendar.DATE));

		String result = buff.toString();

		return(result);
	}

	//
	// Time
	//
	/** getTime
	 * @param dt 時刻
	 * @return 時刻
	 */
	public static String getTime(Date dt) {
		StringBuilder buff = new StringBuilder("");
		// Produces "HH:mm:ss" in GMT, for example 9:05:07 becomes "09:05:07".
		Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

		if (dt != null) {
			rightNow.setTime(dt);
		}

		if (rightNow.get(Calendar.HOUR_OF_DAY) < 10) {
			buff.append("0");
		}
		buff.append(rightNow.get(Calendar.HOUR_OF_DAY));
		buff.append(":");

		if (rightNow.get(Calendar.MINUTE) < 10) {
			buff.append("0");
		}
		buff.append(rightNow.get(Calendar.MINUTE));
		buff.append(":");

		if (rightNow.get(Calendar.SECOND) < 10) {
			buff.append("0");
		}
		buff.append(rightNow.get(Calendar.SECOND));

		String result = buff.toString();

		return(result);
	}

}
