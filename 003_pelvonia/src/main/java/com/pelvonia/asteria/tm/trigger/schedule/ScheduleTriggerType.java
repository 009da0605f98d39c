/*
 * Classifies schedule triggers by how they repeat and builds the text shown in the trigger table's
 * columns for them. The static getRepeatType inspects a trigger's schedule info and repeat
 * settings, and getType prefixes that result with "schedule", the same form of type id the
 * constructor builds from a subclass's repeat type. The constructor registers column renderers:
 * several are reused from the base type, while the summary, start, end condition, repeat and
 * holiday columns call the summary methods below. Each of those methods reads the ScheduleInfo of
 * the trigger it is given. A subclass passes its repeat type name and edit panel to the
 * constructor.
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

public abstract class ScheduleTriggerType extends AbstractScheduleTriggerType {

	public static String PREFIX = "schedule";

	/**
	 * Yields plain "schedule" when no repeat type can be determined, otherwise a string such as
	 * "schedule.Weekly", matching the type id a subclass gets from the constructor.
	 */
	public static String getType(Trigger t) {
		String repeatType = getRepeatType(t);
		if (repeatType == null) return PREFIX;
		return PREFIX + "." + repeatType;
	}

	/**
	 * Returns null for anything that is not a ScheduleTrigger, for a trigger without schedule
	 * info, and for repeater or iterator types not handled below; a missing repeat means
	 * "OneTime".
	 */
	public static String getRepeatType(Trigger t) {
		if (!(t instanceof ScheduleTrigger)) {
			return null;
		}
		ScheduleTrigger st = (ScheduleTrigger) t;
		ScheduleInfo info = st.getScheduleInfo();
		if (info == null) {
			return null;
		}
		ScheduleRepeat repeat = info.getRepeat();
		if (repeat == null) {
			return "OneTime";
		}
    if (ScheduleRepeat.RepeaterType.INTERVAL.equals(repeat.getRepeaterType())) {
			return "Interval";
		}
		else
    if (ScheduleRepeat.RepeaterType.ITERATOR.equals(repeat.getRepeaterType())) {
      if (ScheduleRepeat.IteratorType.WEEKLY.equals(repeat.getIteratorType())) {
				// Check if all days of the week are set
				BitSet repeatIterator = repeat.getIterator();
				// Bit 1 is read as Sunday and bits 2 to 7 as Monday to Saturday; a weekly schedule
				// with all seven bits set is reported as "Daily" instead of "Weekly".
				ArrayList repeatDayOfWeek = new ArrayList();
				if(repeatIterator.get(2)) repeatDayOfWeek.add(UI.REPEAT_MONDAY);
				if(repeatIterator.get(3)) repeatDayOfWeek.add(UI.REPEAT_TUESDAY);
				if(repeatIterator.get(4)) repeatDayOfWeek.add(UI.REPEAT_WEDNESDAY);
				if(repeatIterator.get(5)) repeatDayOfWeek.add(UI.REPEAT_THURSDAY);
				if(repeatIterator.get(6)) repeatDayOfWeek.add(UI.REPEAT_FRIDAY);
				if(repeatIterator.get(7)) repeatDayOfWeek.add(UI.REPEAT_SATURDAY);
				if(repeatIterator.get(1)) repeatDayOfWeek.add(UI.REPEAT_SUNDAY);

				if(repeatDayOfWeek.size() == 7) return "Daily";
				else return "Weekly";
      } else
      if (ScheduleRepeat.IteratorType.MONTHLY.equals(repeat.getIteratorType())) {
				return "Monthly";
			}
		}
		return null;
	}

	/**
	 * The type id becomes PREFIX + "." + repeatType, so a repeatType of "Weekly" gives
	 * "schedule.Weekly", which getType also returns for a weekly trigger with fewer than seven
	 * days set.
	 */
	public ScheduleTriggerType(String repeatType, AbstractTriggerPanel panel) {
		super(PREFIX + "." + repeatType, panel);

		registerColumnRenderer(UI.LABEL_NAME, getColumnRenderer(UI.LABEL_NAME), true);

		// Joins the start, then "-" and the end condition only when one exists, then "," and the
		// repeat text; a one-time trigger has no end condition, so it shows just the start, a
		// comma and the no-repeat text.
		registerColumnRenderer(UI.LABEL_SUMMARY, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				ScheduleTrigger st = (ScheduleTrigger) t;
				ScheduleInfo info = st.getScheduleInfo();
				ScheduleRepeat repeat = info.getRepeat();
				StringBuffer sb = new StringBuffer();
				sb.append(getStartSummary(st));
				String lifetime = getLifetimeSummary(info, repeat);
				if (lifetime.length() != 0) {
					sb.append("-").append(lifetime);
				}
				sb.append(',').append(getRepeatSummary(info, repeat));
				return sb.toString();
			}
		}, true);

		registerColumnRenderer(UI.LABEL_START_DATETIME, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				return getStartSummary((ScheduleTrigger) t);
			}
		}, false);

		registerColumnRenderer(UI.LABEL_END_CONDITION, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				return getLifetimeSummary((ScheduleTrigger) t);
			}
		}, false);

		registerColumnRenderer(UI.LABEL_REPEAT_TYPE, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				return getRepeatSummary((ScheduleTrigger) t);
			}
		}, false);

		registerColumnRenderer(UI.LABEL_HOLIDAY_SETTING, new ConfigurableColumnInfo.ColumnRenderer() {
			public Object getColumn(Object t) {
				return getHolidaySummary((ScheduleTrigger) t);
			}
		}, false);

		registerColumnRenderer(UI.LABEL_FLOW, getColumnRenderer(UI.LABEL_FLOW), true);
		registerColumnRenderer(UI.LABEL_STATUS, getColumnRenderer(UI.LABEL_STATUS), true);
		registerColumnRenderer(UI.LABEL_EXEC_COUNT, getColumnRenderer(UI.LABEL_EXEC_COUNT), true);
		registerColumnRenderer(UI.LABEL_LAST_EXEC, getColumnRenderer(UI.LABEL_LAST_EXEC), true);
		registerColumnRenderer(UI.LABEL_NEXT_EXEC, getColumnRenderer(UI.LABEL_NEXT_EXEC), true);
		registerColumnRenderer(UI.LABEL_EXEC_MODE, getColumnRenderer(UI.LABEL_EXEC_MODE), true);
		registerColumnRenderer(UI.LABEL_EXEC_USER, getColumnRenderer(UI.LABEL_EXEC_USER), true);
		registerColumnRenderer(UI.LABEL_DESCRIPTION, getColumnRenderer(UI.LABEL_DESCRIPTION), true);
	}

	public void setupProfile(UserProfile profile) {
		super.setupProfile(profile);
	}

	public void collectProfile(UserProfile profile) {
		super.collectProfile(profile);
	}

	public String getNamePrefix() {
		return "SCH";
	}

	public String getStartSummary(ScheduleTrigger st) {
		ScheduleInfo info = st.getScheduleInfo();
		return formatDate(info.getStart().getTime());
	}

	public String getLifetimeSummary(ScheduleTrigger st) {
		ScheduleInfo info = st.getScheduleInfo();
		ScheduleRepeat repeat = info.getRepeat();
		return getLifetimeSummary(info, repeat);
	}

	/**
	 * Empty for a one-time schedule (no repeat) or for one without a lifetime.
	 */
	private String getLifetimeSummary(ScheduleInfo info, ScheduleRepeat repeat) {
		if (repeat == null) {
			return "";
		}
		ScheduleLifetime lifetime = info.getLifetime();
		if (lifetime == null) {
			return "";
		}
    // A DATE lifetime is shown as an end date; any other lifetime type is treated as ending after
    // a count of runs.
    if (ScheduleLifetime.LifetimeType.DATE.equals(lifetime.getType())) {
			return MessageUtil.getFormatString(UI.SUMMARY_END_BY_DATE, formatDate(lifetime.getTime()));
		} else {
			return MessageUtil.getFormatString(UI.SUMMARY_END_BY_COUNT, new Long(lifetime.getCount()));
		}
	}

	public String getRepeatSummary(ScheduleTrigger st) {
		ScheduleInfo info = st.getScheduleInfo();
		ScheduleRepeat repeat = info.getRepeat();
		return getRepeatSummary(info, repeat);
	}

	/**
	 * A null repeat gives the no-repeat text; repeater types other than interval or iterator, and
	 * iterator types other than weekly or monthly, fall through to the empty string at the end.
	 */
	private String getRepeatSummary(ScheduleInfo info, ScheduleRepeat repeat) {
		if (repeat == null) {
			return UI.SUMMARY_REPEAT_NONE;
		}
    if (ScheduleRepeat.RepeaterType.INTERVAL.equals(repeat.getRepeaterType())) {
			long interval = repeat.getInterval();
			// These thresholds treat the interval as seconds: 45 shows as 45 seconds, 90 as 1.5
			// minutes and 5400 as 1.5 hours; minutes and hours are passed as Double so fractions
			// are kept.
			if (interval < 60) {
				return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_SECOND, new Long(interval));
			} else if (interval < 3600) {
				return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_MINUTE, new Double(interval / 60.0));
			} else {
				return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_HOUR, new Double(interval / 3600.0));
			}
		}
		else
    if (ScheduleRepeat.RepeaterType.ITERATOR.equals(repeat.getRepeaterType())) {
			// Formatted once before the branch because both the weekly and the monthly text
			// include the kick time.
			String kickTime = formatTime(com.pelvonia.asteria.schedule.LocalTime.of(repeat.getKickTime()));
      if (ScheduleRepeat.IteratorType.WEEKLY.equals(repeat.getIteratorType())) {

				// Check if all days of the week are set
				BitSet repeatIterator = repeat.getIterator();
				ArrayList repeatDayOfWeek = new ArrayList();
				if(repeatIterator.get(2)) repeatDayOfWeek.add(UI.REPEAT_MONDAY);
				if(repeatIterator.get(3)) repeatDayOfWeek.add(UI.REPEAT_TUESDAY);
				if(repeatIterator.get(4)) repeatDayOfWeek.add(UI.REPEAT_WEDNESDAY);
				if(repeatIterator.get(5)) repeatDayOfWeek.add(UI.REPEAT_THURSDAY);
				if(repeatIterator.get(6)) repeatDayOfWeek.add(UI.REPEAT_FRIDAY);
				if(repeatIterator.get(7)) repeatDayOfWeek.add(UI.REPEAT_SATURDAY);
				if(repeatIterator.get(1)) repeatDayOfWeek.add(UI.REPEAT_SUNDAY);

				if(repeatDayOfWeek.size() == 7) {
					return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_DAILY, kickTime);
				} else {
					StringBuffer sb = new StringBuffer();
					// Day labels are joined with commas in Monday-to-Sunday order, so bits 1 and 2
					// give the Monday label first and the Sunday label second.
					for (int i = 0; i < repeatDayOfWeek.size(); i++) {
						if (i > 0) {
							sb.append(',');
						}
						sb.append(repeatDayOfWeek.get(i));
					}
					return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_WEEKLY, kickTime, sb.toString());
				}
      } else
      if (ScheduleRepeat.IteratorType.MONTHLY.equals(repeat.getIteratorType())) {
				BitSet repeatIterator = repeat.getIterator();
				StringBuffer sb = new StringBuffer();
				boolean bFirst = true;
				// Days 1 to 31 are listed in ascending order, so bits 1 and 15 give "1,15"; bit 0
				// and bits above 31 are not read, and with no day bits set the list is empty.
				for (int i = 1; i <= 31; i++) {
					if (repeatIterator.get(i)) {
						if (!bFirst) {
							sb.append(',');
						}
						sb.append(i);
						bFirst = false;
					}
				}
				return MessageUtil.getFormatString(UI.SUMMARY_REPEAT_MONTHLY, kickTime, sb.toString());
			}
		}
		return "";
	}

	public String getHolidaySummary(ScheduleTrigger st) {
		ScheduleInfo info = st.getScheduleInfo();
		return getHolidaySummary(info);
	}

	private String getHolidaySummary(ScheduleInfo info) {
		String holidayPattern = info.getHolidayName();
	
		String ifHoliday = null;
		// The holiday action is consulted only when a holiday or a holiday name is set; an action
		// other than MINUS, PLUS or SKIP leaves ifHoliday null.
		if(info.getHoliday() != null || holidayPattern != null ){
			ScheduleInfo.HolidayAction holidayAction = info.getHolidayAction();
			if(holidayAction.equals(ScheduleInfo.HolidayAction.MINUS)) ifHoliday = UI.HOLIDAY_BEFORE;  
			if(holidayAction.equals(ScheduleInfo.HolidayAction.PLUS)) ifHoliday = UI.HOLIDAY_AFTER;
			if(holidayAction.equals(ScheduleInfo.HolidayAction.SKIP)) ifHoliday = UI.HOLIDAY_CANCEL; 
		}
		
		// Without a recognised action UI.HOLIDAY_DO is returned even when a holiday name exists;
		// otherwise the name, if any, is appended after " - ".
		if(ifHoliday == null ) return UI.HOLIDAY_DO;
		if(holidayPattern == null) return ifHoliday; 
		return ifHoliday + " - " + holidayPattern; 
	}
}
