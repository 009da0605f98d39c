package com.pelvonia.asteria.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * Define how to start kick job.
 */
public class ScheduleStart {

	private Date _date;

	/**
	 * <p>Creates an instance starting at the current time.</p>
	 */
	public ScheduleStart() {
		_date = new Date();
	}

	/**
	 * <p>Define raw object.</p>
	 * <p>Generated schedule item has same time zone to creation running environment.</p>
	 *
	 * @param date start Date
	 */
	public ScheduleStart(Date date) {
		_date = date;
	}

	/**
	 * <p>Creates an absolute time instance.</p>
	 * <p>Generated schedule item has same time zone to creation running environment.</p>
	 *
	 * @param year		year to start.
	 * @param month		month to start. (Jan is 1)
	 * @param day		day to start.
	 * @param hour 		hour to start. (24H)
	 * @param minute 	minute to start.
	 * @param second 	second to start.
	 */
	public ScheduleStart(int year, int month, int day, int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month-1, day, hour, minute, second);
		_date = cal.getTime();
	}

	/**
	 * <p>Creates an absolute time instance.</p>
	 *
	 * @param year		year to start.
	 * @param month		month to start. (Jan is 1)
	 * @param day		day to start.
	 * @param hour 		hour to start. (24H)
	 * @param minute 	minute to start.
	 * @param second 	second to start.
	 * @param butc 	true to initialize with TimeZone of UTC.
	 */
	public ScheduleStart(int year, int month, int day, int hour, int minute, int second, boolean butc) {
		Calendar cal = Calendar.getInstance(
			(butc)? ScheduleItem.getUTCTimeZone(): ScheduleItem.getLocalTimeZone()
		);
		cal.set(year, month-1, day, hour, minute, second);
		_date = cal.getTime();
	}

	/**
	 * <p>Creates an relative time instance.</p>
	 *
	 * @param hour			offset value to startup time.
	 * @param minute 		offset value to startup time.
	 * @param second 		offset value to startup time.
	 */
	public ScheduleStart(int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.HOUR_OF_DAY, hour);
		cal.add(Calendar.MINUTE, minute);
		cal.add(Calendar.SECOND, second);
		_date = cal.getTime();
	}

	/**
	 * <p>Creates an relative time instance.</p>
	 *
	 * @param minute		offset value to startup time.
	 * @param second		offset value to startup time.
	 */
	public ScheduleStart(int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MINUTE, minute);
		cal.add(Calendar.SECOND, second);
		_date = cal.getTime();
	}

	/**
	 * <p>Creates an relative time instance.</p>
	 *
	 * @param second		offset value to startup time.
	 */
	public ScheduleStart(int second) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.SECOND, second);
		_date = cal.getTime();
	}


	/**
	 * <p>Return absolute value of time to start kick job.</p>
	 * <p>{@link ScheduleStart#ScheduleStart()} instance returns current time
	 * to start job immediately.</p>
	 * <p>Relative time returns the absolute time value based on current time
	 * on {@link ScheduleStart} class was created.</p>
	 */
	public Date getTime() {
		return _date;
	}


	@Override
	public String toString() {
		return new StringBuilder(64).append("ScheduleStart[")
			.append((_date==null)? "now": ScheduleItem.getLocalDatetimeString(_date))
			.append(']').toString();
	}

}
