/*
 * Classifies schedule triggers into type keys and renders their table columns as text. The static
 * getType and getRepeatType inspect a trigger's ScheduleInfo and repeat settings to build a key
 * such as "schedule.Weekly". Each subclass passes its repeat type to the constructor, which builds
 * its key the same way. The constructor registers one renderer per column label. The summary,
 * start, end-condition, repeat and holiday renderers cast each row object to ScheduleTrigger and
 * call the public summary methods, which delegate to private overloads taking ScheduleInfo and
 * ScheduleRepeat.
 */
package com.pelvonia.asteria.tm.trigger.schedule;

import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.trigger.AbstractTriggerPanel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;

public abstract class ScheduleTriggerType extends AbstractScheduleTriggerType {

	/**
	 * Both getType and the constructor read this non-final static, so reassigning it changes every
	 * type key built afterwards.
	 */
	public static String PREFIX = "schedule";

	public static String getType(Trigger t) {
		String repeatType = getRepeatType(t);
		// Non-schedule triggers, triggers without ScheduleInfo and unrecognised repeat settings
		// all fall back to the bare prefix "schedule".
		if( repeatType == null ) return PREFIX;
		return PREFIX + "." + repeatType;
	}

	public static String getRepeatType(Trigger t) {

		if( !(t instanceof ScheduleTrigger) ) return null;

		ScheduleTrigger st = (ScheduleTrigger)t;
		ScheduleInfo info = st.getScheduleInfo();
		if( info == null ) return null;

		ScheduleRepeat repeat = info.getRepeat();
		// A schedule with no repeat runs once, so it is classed as "OneTime".
		if( repeat == null ) return "OneTime";

		if( ScheduleRepeat.RepeaterType.INTERVAL.equals(repeat.getRepeaterType())) {
			return "Interval";

		} else if( ScheduleRepeat.RepeaterType.ITERATOR.equals(repeat.getRepeaterType())) {

			if( ScheduleRepeat.IteratorType.WEEKLY.equals(repeat.getIteratorType())) {
				// The BitSet is indexed by Calendar day constants. Only the number of set days
				// matters here: all seven give "Daily", and any other count, including zero, gives
				// "Weekly".
				BitSet repeatIterator = repeat.getIterator();
				ArrayList repeatDayOfWeek = new ArrayList();
				if( repeatIterator.get(Calendar.MONDAY   )) repeatDayOfWeek.add(UI.REPEAT_MONDAY);
				if( repeatIterator.get(Calendar.TUESDAY  )) repeatDayOfWeek.add(UI.REPEAT_TUESDAY);
				if( repeatIterator.get(Calendar.WEDNESDAY)) repeatDayOfWeek.add(UI.REPEAT_WEDNESDAY);
				if( repeatIterator.get(Calendar.THURSDAY )) repeatDayOfWeek.add(UI.REPEAT_THURSDAY);
				if( repeatIterator.get(Calendar.FRIDAY   )) repeatDayOfWeek.add(UI.REPEAT_FRIDAY);
				if( repeatIterator.get(Calendar.SATURDAY )) repeatDayOfWeek.add(UI.REPEAT_SATURDAY);
				if( repeatIterator.get(Calendar.SUNDAY   )) repeatDayOfWeek.add(UI.REPEAT_SUNDAY);
				
				if( repeatDayOfWeek.size() == 7 ) {
					return "Daily";
				} else { 
					return "Weekly";
				}

			} else if( ScheduleRepeat.IteratorType.MONTHLY.equals(repeat.getIteratorType())) {
				return "Monthly";
			}
		}

		// Reached for an iterator type other than weekly or monthly, or a repeater type other than
		// interval or iterator.
		return null;
	}

	public ScheduleTriggerType(String repeatType, AbstractTriggerPanel panel) {
		// For example, repeatType "Monthly" yields the key "schedule.Monthly", the same string
		// getType returns for a trigger that repeats monthly.
		super(PREFIX + "." + repeatType, panel);

		registerColumnRenderer(UI.LABEL_NAME,		getColumnRenderer(UI.LABEL_NAME), true);
		registerColumnRenderer(UI.LABEL_SUMMARY,
			new ConfigurableColumnInfo.ColumnRenderer() {
				public Object getColumn(Object t) {
					ScheduleTrigger st = (ScheduleTrigger) t;
					// Assumes the trigger has ScheduleInfo. A one-time trigger renders as start +
					// "," + SUMMARY_REPEAT_NONE, because its lifetime text is empty and the "-" is
					// skipped.
					ScheduleInfo info = st.getScheduleInfo();
					ScheduleRepeat repeat = info.getRepeat();
					StringBuffer sb = new StringBuffer();
					sb.append(getStartSummary(st));
					String lifetime = getLifetimeSummary(info, repeat);
					if( lifetime.length() != 0 ) {
						sb.append("-").append(lifetime);
					}
					sb.append(',').append(getRepeatSummary(info, repeat));
					return sb.toString();
				}
			}
		, true);
		registerColumnRenderer(UI.LABEL_START_DATETIME, 
			new ConfigurableColumnInfo.ColumnRenderer() {
				public Object getColumn(Object t) {
					return getStartSummary((ScheduleTrigger) t);
				}
			}
		, false);
		registerColumnRenderer(UI.LABEL_END_CONDITION,	
			new ConfigurableColumnInfo.ColumnRenderer() {
				public Object getColumn(Object t) {
					return getLifetimeSummary((ScheduleTrigger) t);
				}
			}
		, false);
		registerColumnRenderer(UI.LABEL_REPEAT_TYPE,	
			new ConfigurableColumnInfo.ColumnRenderer() {
				public Object getColumn(Object t) {
					return getRepeatSummary((ScheduleTrigger) t);
				}
			}
		, false);
		registerColumnRenderer(UI.LABEL_HOLIDAY_SETTING,
			new ConfigurableColumnInfo.ColumnRenderer() {
				public Object getColumn(Object t) {
					return getHolidaySummary((ScheduleTrigger) t);
				}
			}
		, false);

		// These columns reuse the renderers that getColumnRenderer supplies rather than
		// schedule-specific ones.
		registerColumnRenderer(UI.LABEL_FLOW,		getColumnRenderer(UI.LABEL_FLOW), true);
		registerColumnRenderer(UI.LABEL_STATUS,		getColumnRenderer(UI.LABEL_STATUS), true);
		registerColumnRenderer(UI.LABEL_EXEC_COUNT,	getColumnRenderer(UI.LABEL_EXEC_COUNT), true);
		registerColumnRenderer(UI.LABEL_LAST_EXEC,	getColumnRenderer(UI.LABEL_LAST_EXEC), true);
		registerColumnRenderer(UI.LABEL_NEXT_EXEC,	getColumnRenderer(UI.LABEL_NEXT_EXEC), true);
		registerColumnRenderer(UI.LABEL_EXEC_MODE,	getColumnRenderer(UI.LABEL_EXEC_MODE), true);
		registerColumnRenderer(UI.LABEL_EXEC_USER,	getColumnRenderer(UI.LABEL_EXEC_USER), true);
		registerColumnRenderer(UI.LABEL_DESCRIPTION,	getColumnRenderer(UI.LABEL_DESCRIPTION), true);
	}

	@Override
	public void setupProfile(UserProfile profile) {
		super.setupProfile(profile);
	}
	
	@Override
	public void collectProfile(UserProfile profile) {
		super.collectProfile(profile);
	}
	
	@Override
	public String getNamePrefix() {
		return "SCH";
	}

	public String getStartSummary(ScheduleTrigger st) {
		ScheduleInfo info	= st.getScheduleInfo();
		// Requires a non-null start; its time value is formatted with formatDate.
		return formatDate(info.getStart().getTime());
	}

	public String getLifetimeSummary(ScheduleTrigger st) {
		ScheduleInfo info	= st.getScheduleInfo();
		ScheduleRepeat repeat	= info.getRepeat();

		return getLifetimeSummary(info, repeat);
	}

	private String getLifetimeSummary(ScheduleInfo info, ScheduleRepeat repeat) {

		// End conditions apply only to repeating schedules, so one-time and unbounded schedules
		// give an empty string, which the summary column omits.
		if( repeat == null ) return "";

		ScheduleLifetime lifetime = info.getLifetime();
		if( lifetime == null ) return "";

		if( ScheduleLifetime.LifetimeType.DATE.equals(lifetime.getType()) ) {
			return MessageUtil.getFormatString(UI.SUMMARY_END_BY_DATE, formatDate(lifetime.getTime()));
		}
		// Every lifetime type other than DATE is shown as an execution count.
		return MessageUtil.getFormatString(UI.SUMMARY_END_BY_COUNT, new Long(lifetime.getCount()));
	}

	public String getRepeatSummary(ScheduleTrigger st) {
		ScheduleInfo info	= st.getScheduleInfo();
		ScheduleRepeat repeat	= info.getRepeat();

		return getRepeatSummary(info, repeat);
	}

	private String getRepeatSummary(ScheduleInfo info, ScheduleRepeat repeat) {
		if( repeat == null ) return UI.SUMMARY_REPEAT_NONE;

		if( ScheduleRepeat.RepeaterType.INTERVAL.equals(repeat.getRepeaterType()) ) {

			long interval = repeat.getInterval();
			// The value stays whole below 60 and is divided for the larger formats. For example,
			// 45 prints as 45 with the second format, 90 as 1.5 with the minute format, and 5400
			// as 1.5 with the hour format.
			if( interval < 60L ) {
				return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_SECOND, new Long(interval));
			} else if( interval < 3600L ) {
				return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_MINUTE, new Double((double)interval/60.0));
			} else {
				return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_HOUR, new Double((double)interval/3600.0));
			}

		} else if( ScheduleRepeat.RepeaterType.ITERATOR.equals(repeat.getRepeaterType()) ) {

			// The kick time is formatted once and shared by the daily, weekly and monthly texts.
			String kickTime = formatTime(repeat.getKickTime());

			if( ScheduleRepeat.IteratorType.WEEKLY.equals(repeat.getIteratorType()) ) {

				BitSet repeatIterator = repeat.getIterator();
				ArrayList repeatDayOfWeek = new ArrayList();
				if( repeatIterator.get(Calendar.MONDAY   )) repeatDayOfWeek.add(UI.REPEAT_MONDAY);
				if( repeatIterator.get(Calendar.TUESDAY  )) repeatDayOfWeek.add(UI.REPEAT_TUESDAY);
				if( repeatIterator.get(Calendar.WEDNESDAY)) repeatDayOfWeek.add(UI.REPEAT_WEDNESDAY);
				if( repeatIterator.get(Calendar.THURSDAY )) repeatDayOfWeek.add(UI.REPEAT_THURSDAY);
				if( repeatIterator.get(Calendar.FRIDAY   )) repeatDayOfWeek.add(UI.REPEAT_FRIDAY);
				if( repeatIterator.get(Calendar.SATURDAY )) repeatDayOfWeek.add(UI.REPEAT_SATURDAY);
				if( repeatIterator.get(Calendar.SUNDAY   )) repeatDayOfWeek.add(UI.REPEAT_SUNDAY);
				
				// Seven set days use the daily format with only the kick time. Otherwise the days
				// are joined in Monday-to-Sunday order, whatever the bit order. For example, the
				// Monday and Friday bits give REPEAT_MONDAY + "," + REPEAT_FRIDAY.
				if( repeatDayOfWeek.size() == 7 ) {
					return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_DAILY, kickTime);
				} else { 
					StringBuffer sb = new StringBuffer();
					for(int i = 0; i < repeatDayOfWeek.size(); i++) {
						if( i > 0 ) sb.append(',');
						sb.append(repeatDayOfWeek.get(i));
					}
					return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_WEEKLY, kickTime, sb.toString());
				}

			} else if( ScheduleRepeat.IteratorType.MONTHLY.equals(repeat.getIteratorType()) ) {
				BitSet repeatIterator = repeat.getIterator();
				StringBuffer sb = new StringBuffer();

				// Bits 1 to 31 are treated as days of the month, and any bit outside that range is
				// ignored. For example, bits 1 and 15 give "1,15". With no bits set, the list is
				// empty.
				for(int i = 1; i<= 31; i++) {
					if( repeatIterator.get(i) ) {
						if( sb.length() > 0 ) sb.append(',');
						sb.append(i);
					}
				}
				return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_MONTHLY, kickTime, sb.toString());
			}
		}

		// Unrecognised repeat configurations render as an empty cell instead of failing.
		return "";
	}

	public String getHolidaySummary(ScheduleTrigger st) {
		ScheduleInfo info	= st.getScheduleInfo();
		return getHolidaySummary(info);
	}

	private String getHolidaySummary(ScheduleInfo info) {
		String holidayPattern = info.getHolidayName();
		String ifHoliday = null;
		// The action is read only when a holiday or a holiday name is set, and it must then be
		// non-null. An action other than MINUS, PLUS or SKIP leaves ifHoliday null.
		if( info.getHoliday() != null || holidayPattern != null ) {
			ScheduleInfo.HolidayAction holidayAction = info.getHolidayAction();
			if (holidayAction.equals(ScheduleInfo.HolidayAction.MINUS))   ifHoliday = UI.HOLIDAY_BEFORE;
			if (holidayAction.equals(ScheduleInfo.HolidayAction.PLUS) )   ifHoliday = UI.HOLIDAY_AFTER;
			if (holidayAction.equals(ScheduleInfo.HolidayAction.SKIP) )   ifHoliday = UI.HOLIDAY_CANCEL;
		}

		if( ifHoliday == null ) {
			// A null ifHoliday means there is no holiday rule, or none that is recognised, so the
			// trigger runs as usual on holidays.
			return UI.HOLIDAY_DO;
		}
		if( holidayPattern == null ) {
			return ifHoliday;
		}
		// With both an action and a name, the output is, for example, HOLIDAY_CANCEL + " - " + the
		// holiday name.
		return ifHoliday + " - " + holidayPattern;
	}
}
