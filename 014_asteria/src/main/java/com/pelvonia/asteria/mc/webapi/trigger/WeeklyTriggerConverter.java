/*
 * Maps weekly schedule triggers to and from request data: start and end times, a daily execute
 * time and the weekdays the trigger runs on. The weekdays are kept in the schedule repeat as a
 * BitSet indexed by CommonUtils day numbers. CommonUtils converts those numbers to and from day
 * names in both directions, so the names the output writes are the same ones createScheduleInfo
 * reads back in.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.DateTimeUtil;

import java.time.LocalTime;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.util.StringUtil;

import java.util.BitSet;
import java.util.Date;

public class WeeklyTriggerConverter extends ScheduleTriggerConverter {
	@Override
	protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo) {
		info.putString("startTime", getStartTime(scheduleInfo));
		info.putString("endTime", getEndTime(scheduleInfo));

		ScheduleRepeat repeat = scheduleInfo.getRepeat();
		info.putString("executeTime", DateTimeUtil.formatLocalTime(repeat.getKickTime()));

		// Days are read in the order getAllDaysOfWeekAsInt returns them, not the order they were
		// set, so the output array always follows that fixed order.
		BitSet bitSet = repeat.getIterator();
		DataArray<String> dayOfWeekArray = new StringArray();

		for (int dayOfWeekInt : CommonUtils.getAllDaysOfWeekAsInt()) {
			if (bitSet.get(dayOfWeekInt)) {
				dayOfWeekArray.add(CommonUtils.getDayOfWeekAsString(dayOfWeekInt));
			}
		}

		info.putDataArray("daysOfWeek", dayOfWeekArray);
	}

	/**
	 * Weekly triggers add no detail fields beyond the basic ones.
	 */
	@Override
	protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo) {
	}

	@Override
	protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName)
			throws DataException, DataParseException, RestException {
		Date startTime = getDate(dataMap, "startTime", true);
		ScheduleStart scheduleStart = new ScheduleStart(startTime);

		String endTimeStr = dataMap.getString("endTime");
		// An empty or missing endTime gives a null lifetime instead of a parsed end time.
		ScheduleLifetime scheduleLifetime = StringUtil.isEmpty(endTimeStr) ? null :
				new ScheduleLifetime(CommonUtils.parseTime(endTimeStr));

		LocalTime executeTime = getLocalTime(dataMap.getString("executeTime", true));
		// Each listed day name is then turned into a day number and set on this repeat, which
		// fires at executeTime on those days.
		ScheduleRepeat scheduleRepeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.WEEKLY, executeTime);

		DataArray<String> daysOfWeek = dataMap.getStringArray("daysOfWeek", true);
		for (String dayOfWeek : daysOfWeek.getList()) {
			scheduleRepeat.setWeekly(CommonUtils.getDayOfWeekAsInt(dayOfWeek));
		}

		// The schedule is owned by the user name the caller passes in.
		ScheduleInfo scheduleInfo = new ScheduleInfo(userName, scheduleStart, scheduleRepeat, scheduleLifetime);
		return scheduleInfo;
	}
}
