/*
 * Converts interval schedule triggers between DataMap fields and a ScheduleInfo. The fields are a
 * start date, an optional end time, a repeat interval and an optional daily validity window. A
 * missing window bound is stored as null and written out as an empty string. The overridden
 * getLocalTime turns an empty string, or "0:0:0", back into null when saving.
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

public class IntervalTriggerConverter extends ScheduleTriggerConverter {
	
	@Override
	protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo){
		info.putString("startTime", getStartTime(scheduleInfo));
		info.putString("endTime", getEndTime(scheduleInfo));
		
		ScheduleRepeat repeat = scheduleInfo.getRepeat();
		
		// A null bound becomes "", which getLocalTime maps back to null on the next save, so an
		// open window survives a round trip.
		info.putString("validTimeStart", (repeat.getValidTimeStart() == null) ? "" : DateTimeUtil.formatLocalTime(repeat.getValidTimeStart()));
		info.putString("validTimeEnd", (repeat.getValidTimeEnd() == null) ? "" : DateTimeUtil.formatLocalTime(repeat.getValidTimeEnd()));
		info.putNumber("interval", repeat.getInterval());
	}
	
	@Override
	protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo){
	}
	
	@Override
	protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException, DataParseException, RestException{
		Date startTime = getDate(dataMap, "startTime", true);
		ScheduleStart scheduleStart = new ScheduleStart(startTime);
		
		String endTimeStr = dataMap.getString("endTime");
		ScheduleLifetime scheduleLifetime = StringUtil.isEmpty(endTimeStr) ? null :
			new ScheduleLifetime(CommonUtils.parseTime(endTimeStr));
		
		// interval is read with the flag true and converted with longValue, so a fractional value
		// such as 2.9 becomes 2.
		ScheduleRepeat scheduleRepeat = new ScheduleRepeat(dataMap.getNumber("interval", true).longValue());
		LocalTime validTimeStart = getLocalTime(dataMap.getString("validTimeStart"));
		LocalTime validTimeEnd = getLocalTime(dataMap.getString("validTimeEnd"));
		// Both bounds are set in one call, and either may be null.
		scheduleRepeat.setValidTime(validTimeStart, validTimeEnd);
		
		ScheduleInfo scheduleInfo = new ScheduleInfo(userName, scheduleStart, scheduleRepeat, scheduleLifetime);
		
		return scheduleInfo;
	}
	
	@Override
	protected LocalTime getLocalTime(String validTimeStr) throws RestException {
		// "0:0:0" counts as no bound, like an empty string. Any other text, including "00:00:00",
		// goes to the parent parser.
		if(StringUtil.isEmpty(validTimeStr) || "0:0:0".equals(validTimeStr)) {
			return null;
		} else {
			return super.getLocalTime(validTimeStr);
		}
    }
	
}
