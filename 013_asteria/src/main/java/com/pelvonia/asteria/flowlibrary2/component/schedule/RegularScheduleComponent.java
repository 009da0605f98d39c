/*
 * Builds the schedule for a Flow that repeats at one time of day: daily, weekly on the chosen
 * weekdays, or monthly on listed days of the month. ScheduleComponent.execute calls
 * getScheduleInfo, which reads this component's properties. Start defaults to the current moment,
 * End is optional, Hour, Minute and Second give the time of day, and Type picks whether the
 * weekday flags or the Days list is read. Invalid weekly or monthly settings become a
 * PropertyException, and execute turns its error code into a component error.
 */
package com.pelvonia.asteria.flowlibrary2.component.schedule;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.DateProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import java.time.LocalTime;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class RegularScheduleComponent extends ScheduleComponent {

	/*
	 * RegularScheduleComponent class :: Component for schedueling regular time
	 * intervals based on Flow Scheduler
	 */

	/*
	 * Component definition
	 */
	public static final String COMPONENT_NAME = "RegularSchedule";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/*
	 * Property definition
	 */
	private DateProperty _start = new DateProperty("Start", false, true);
	private DateProperty _end = new DateProperty("End", false, true);
	private EnumProperty _type = new EnumProperty("Type", true, true);
	private BooleanProperty _sunday = new BooleanProperty("Sunday", false, true, false);
	private BooleanProperty _monday = new BooleanProperty("Monday", false, true, false);
	private BooleanProperty _tuesday = new BooleanProperty("Tuesday", false, true, false);
	private BooleanProperty _wednesday = new BooleanProperty("Wednesday", false, true, false);
	private BooleanProperty _thursday = new BooleanProperty("Thursday", false, true, false);
	private BooleanProperty _friday = new BooleanProperty("Friday", false, true, false);
	private BooleanProperty _saturday = new BooleanProperty("Saturday", false, true, false);
	/**
	 * Days is read only for Monthly, as a comma-separated list of day numbers.
	 */
	private StringProperty _days = new StringProperty("Days", false, true);
	/**
	 * Hour, Minute and Second default to 0, so an unset time means midnight.
	 */
	private IntegerProperty _hour = new IntegerProperty("Hour", false, true, 0L);
	private IntegerProperty _minute = new IntegerProperty("Minute", false, true, 0L);
	private IntegerProperty _second = new IntegerProperty("Second", false, true, 0L);

	/*
	 * Error
	 */
	private static final String ERROR_WEEKLY_PROP = "10";
	private static final String ERROR_MONTHLY_PROP = "11";

	/*
	 * Construct
	 */
	public RegularScheduleComponent() {
		// Compile option
		setCheckPointCompile(false);
		// Property
		registProperty(this._start);
		registProperty(this._end);
		// Type is limited to these three values, so the final else in getScheduleInfo handles
		// Daily.
		this._type.addEnumeration("Monthly");
		this._type.addEnumeration("Weekly");
		this._type.addEnumeration("Daily");
		registProperty(this._type);
		registProperty(this._days);
		registProperty(this._sunday);
		registProperty(this._monday);
		registProperty(this._tuesday);
		registProperty(this._wednesday);
		registProperty(this._thursday);
		registProperty(this._friday);
		registProperty(this._saturday);
		registProperty(this._hour);
		registProperty(this._minute);
		registProperty(this._second);
	}

	/*
	 * getScheduleInfo :: Interface to create ScheduleInfo object, using
	 * component's property values
	 */
	public ScheduleInfo getScheduleInfo(ExecuteContext context) throws PropertyException {
		ScheduleStart start = null;
		ScheduleRepeat repeat = null;
		ScheduleLifetime end = null;

		// set ScheduleStart
		if (!_start.isNull()) {
			start = new ScheduleStart(_start.dateValue());
		} else {
			// Without a Start value, the schedule starts from the moment this method runs.
			start = new ScheduleStart(new Date());
		}

		// set ScheduleLifetime
		if (!_end.isNull()) {
			// Without an End value, the ScheduleInfo receives a null lifetime.
			end = new ScheduleLifetime(_end.dateValue());
		}

		// set LocalTime
		LocalTime localtime = LocalTime.of(_hour.intValue(), _minute.intValue(), _second.intValue());
		// LocalTime.of above throws DateTimeException for an hour outside 0 to 23, or a minute or
		// second outside 0 to 59, before the type is checked.
		if (_type.strValue().equals("Weekly")) {
			repeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.WEEKLY, localtime);
			if (_sunday.booleanValue()) {
				repeat.setWeekly(Calendar.SUNDAY);
			}
			if (_monday.booleanValue()) {
				repeat.setWeekly(Calendar.MONDAY);
			}
			if (_tuesday.booleanValue()) {
				repeat.setWeekly(Calendar.TUESDAY);
			}
			if (_wednesday.booleanValue()) {
				repeat.setWeekly(Calendar.WEDNESDAY);
			}
			if (_thursday.booleanValue()) {
				repeat.setWeekly(Calendar.THURSDAY);
			}
			if (_friday.booleanValue()) {
				repeat.setWeekly(Calendar.FRIDAY);
			}
			if (_saturday.booleanValue()) {
				repeat.setWeekly(Calendar.SATURDAY);
			}

			// The weekly code is set as both the message and the error code, because execute reads
			// getErrorCode to build its message-coded error.
			if (!repeat.isValidIterator()) {
				PropertyException e = new PropertyException(ERROR_WEEKLY_PROP);
				e.setErrorCode(ERROR_WEEKLY_PROP);
				throw e;
			}
		} else if (_type.strValue().equals("Monthly")) {
			repeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.MONTHLY, localtime);
			// Days is trimmed and split on commas, and each token is trimmed, so "1, 15 ,31" sets
			// days 1, 15 and 31. An empty Days gives no tokens. A token that is not a number makes
			// Integer.parseInt throw NumberFormatException, which this method does not catch.
			StringTokenizer token = new StringTokenizer(_days.strValue().trim(), ",");
			while (token.hasMoreTokens()) {
				String s = token.nextToken().trim();
				int day = Integer.parseInt(s);
				// Numbers outside 1 to 31, such as 0 or 32, are skipped without error.
				if (day < 1 || day > 31)
					continue;

				repeat.setMonthly(day);
			}

			if (!repeat.isValidIterator()) {
				PropertyException e = new PropertyException(ERROR_MONTHLY_PROP);
				e.setErrorCode(ERROR_MONTHLY_PROP);
				throw e;
			}
		} else {
			// Daily uses the repeat built from the time of day alone.
			repeat = new ScheduleRepeat(localtime);
		}
		context.debugInfo("start = " + start);
		context.debugInfo("repeat = " + repeat);
		context.debugInfo("end = " + end);

		// return ScheduleInfo object with user name which invoked the Flow
		return new ScheduleInfo(getUserName(context), start, repeat, end);
	}
}
