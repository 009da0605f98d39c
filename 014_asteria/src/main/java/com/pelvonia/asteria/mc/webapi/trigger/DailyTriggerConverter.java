/*
 * Converts daily schedule triggers between DataMap fields and a ScheduleInfo. The fields are a
 * required start date, an optional end time, and a time of day used as the repeat's kick time.
 * Reading writes the same three keys that creating reads back.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.DateTimeUtil;

import java.time.LocalTime;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Date;

public class DailyTriggerConverter extends ScheduleTriggerConverter {
	
	@Override
	protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo){
		info.putString("startTime", getStartTime(scheduleInfo));
		info.putString("endTime", getEndTime(scheduleInfo));
		info.putString("executeTime", DateTimeUtil.formatLocalTime(scheduleInfo.getRepeat().getKickTime()));
	}
	
	@Override
	protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo){
	}
	
	@Override
	protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException, DataParseException, RestException{
		Date startTime = getDate(dataMap, "startTime", true);
		ScheduleStart scheduleStart = new ScheduleStart(startTime);
		
		String endTimeStr = dataMap.getString("endTime");
		// An absent or empty endTime passes a null lifetime to ScheduleInfo. Otherwise the string
		// is parsed with CommonUtils.parseTime.
		ScheduleLifetime scheduleLifetime = StringUtil.isEmpty(endTimeStr) ? null :
				new ScheduleLifetime(CommonUtils.parseTime(endTimeStr));
		
		// executeTime is read with the flag true and parsed by the parent's getLocalTime into the
		// LocalTime the repeat is built from.
		LocalTime executeTime = getLocalTime(dataMap.getString("executeTime", true));
		ScheduleRepeat scheduleRepeat = new ScheduleRepeat(executeTime);
		
		ScheduleInfo scheduleInfo = new ScheduleInfo(userName, scheduleStart, scheduleRepeat, scheduleLifetime);
		
		return scheduleInfo;
	}
}
