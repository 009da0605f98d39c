/*
 * Pairs a name with a library Holiday object and lets callers test a Date, a Calendar or a year,
 * month and day, all reduced to the year, month and day form.
 */
package com.pelvonia.asteria.flowengine2.schedule;

import java.util.Calendar;
import java.util.Date;

public class Holiday {
	
	private String _name = null;
	private com.pelvonia.asteria.schedule.Holiday _holiday = null;
	
	public Holiday(String name, com.pelvonia.asteria.schedule.Holiday holiday) {
		_name = name;
		_holiday = holiday;
	}
	
	public String getName() {
		return _name;
	}
	
	public boolean isHoliday(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.MONTH counts from 0, hence the +1; the default time zone decides which date
		// applies.
		return isHoliday(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}
	
	public boolean isHoliday(Calendar cal) {
		return isHoliday(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}
	
	public boolean isHoliday(int year, int month, int day) {
		return _holiday.isHoliday(year, month, day);
	}

}
