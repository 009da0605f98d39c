/*
 * Handles weekly schedule triggers, which run at one time of day on a chosen set of weekdays
 * between a start time and an optional end time. createScheduleInfo reads startTime, endTime,
 * executeTime and daysOfWeek from the request and builds a WEEKLY ScheduleRepeat with one bit set
 * per day. setScheduleBasicInfo turns that info back into the same fields, converting the iterator
 * bits back into day names.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.StringArray;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.util.DateTimeUtil;
import com.pelvonia.asteria.util.StringUtil;

import java.time.LocalTime;
import java.util.BitSet;
import java.util.Date;

/**
 * 주 단위로 실행되는 스케줄 트리거 converter
 *
 */
public class WeeklyTriggerConverter extends ScheduleTriggerConverter {
	
	@Override
	protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo) {
		info.putString("startTime", getStartTime(scheduleInfo));
		info.putString("endTime", getEndTime(scheduleInfo));
		
		ScheduleRepeat repeat = scheduleInfo.getRepeat();
		info.putString("executeTime", DateTimeUtil.formatLocalTime(repeat.getKickTime()));
		
		BitSet bitSet = repeat.getIterator();
		DataArray<String> dayOfWeekArray = new StringArray();
		// Days are listed in the order that getAllDaysOfWeekAsInt gives, not the order they were
		// submitted, and only days whose bit is set appear.
		for (int dayOfWeekInt : CommonUtils.getAllDaysOfWeekAsInt()) {
			if (bitSet.get(dayOfWeekInt)) {
				dayOfWeekArray.add(CommonUtils.getDayOfWeekAsString(dayOfWeekInt));
			}
		}
		info.putDataArray("daysOfWeek", dayOfWeekArray);
	}

	/**
	 * Weekly triggers add nothing beyond the basic fields to the detail view.
	 */
	@Override
	protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo) {
	}
	
	@Override
	protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException, DataParseException, RestException {
		Date startTime = getDate(dataMap, "startTime", true); // mandatory
		ScheduleStart scheduleStart = new ScheduleStart(startTime); 
		
		String endTimeStr = dataMap.getString("endTime");
		// A missing or empty endTime leaves the lifetime null, which getEndTime later reports as
		// "".
		ScheduleLifetime scheduleLifetime = StringUtil.isEmpty(endTimeStr) ? null : new ScheduleLifetime(CommonUtils.parseTime(endTimeStr));
		
		LocalTime executeTime = getLocalTime(dataMap.getString("executeTime", true)); // mandatory
		
		ScheduleRepeat scheduleRepeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.WEEKLY, executeTime);
		// mandatory parameter
		DataArray<String> daysOfWeek = dataMap.getStringArray("daysOfWeek", true);
		for (String dayOfWeek : daysOfWeek.getList()) {
			scheduleRepeat.setWeekly(CommonUtils.getDayOfWeekAsInt(dayOfWeek));
		}
		ScheduleInfo scheduleInfo = new ScheduleInfo(userName, scheduleStart, scheduleRepeat, scheduleLifetime);
		return scheduleInfo;
	}
}
