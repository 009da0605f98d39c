/*
 * Converts monthly repeating schedules between the web API's DataMap form and ScheduleInfo.
 * setScheduleBasicInfo writes the start and end times, the run time and the chosen days of the
 * month. createScheduleInfo reads the same keys back: startTime, executeTime and dates are
 * required, while endTime is optional. The detail step adds nothing, because all monthly fields go
 * out with the basic info.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.IntegerArray;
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

/**
 * 월별 스케줄 변환기.
 */
public class MonthlyTriggerConverter extends ScheduleTriggerConverter {
	/**
	 * @param info
	 * @param scheduleInfo
	 * @see com.pelvonia.asteria.mc.webapi.trigger.ScheduleTriggerConverter#setScheduleBasicInfo(DataMap, com.pelvonia.asteria.schedule.ScheduleInfo)
	 */
	protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo) {
		// 시작시간, 종료시간.
		info.putString("startTime", getStartTime(scheduleInfo));
		// getEndTime gives an empty string when there is no lifetime, so the key is still written.
		info.putString("endTime", getEndTime(scheduleInfo));

		ScheduleRepeat repeat = scheduleInfo.getRepeat();
		
		// 실행시간.
		info.putString("executeTime", DateTimeUtil.formatLocalTime(repeat.getKickTime()));

		// 날짜목록.
		BitSet t = repeat.getIterator();

		DataArray<Integer> dateArray = new IntegerArray();
		// Only bits 1 to 31 are read, so any other bit is ignored; for example, bits 1 and 15 set
		// give dates [1, 15], in ascending order.
		for (int i = 1, n = 31; i <= n; i++) {
			if (t.get(i)) {
				dateArray.add(i);
			}
		}
		info.putDataArray("dates", dateArray);
	}

	/**
	 * @param info
	 * @param scheduleInfo
	 * @see com.pelvonia.asteria.mc.webapi.trigger.ScheduleTriggerConverter#setScheduleDetailInfo(DataMap, com.pelvonia.asteria.schedule.ScheduleInfo)
	 */
	protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo) {
		// 기본 정보와 함께 설정됨.
	}
	/**
	 * @param dataMap
	 * @param userName
	 * @return ScheduleInfo.
	 * @see com.pelvonia.asteria.mc.webapi.trigger.ScheduleTriggerConverter#createScheduleInfo(DataMap, String)
	 */
	protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException, DataParseException, RestException {
		// 시작일과 종료일을 획득한다.
		// 시작일은 필수 항목이다.
		Date startTime = getDate(dataMap, "startTime", true);
		// 종료일은 선택사항이다.
		ScheduleStart scheduleStart = new ScheduleStart(startTime);
		String endTimeStr = dataMap.getString("endTime");
		
		// An empty or missing endTime leaves the lifetime null, which getEndTime later turns back
		// into an empty string.
		ScheduleLifetime scheduleLifetime = (StringUtil.isEmpty(endTimeStr)) ? null
				: new ScheduleLifetime(CommonUtils.parseTime(endTimeStr));

		// 매월 반복 스케줄정보.
		LocalTime executeTime = getLocalTime(dataMap.getString("executeTime", true));
		ScheduleRepeat scheduleRepeat =
				new ScheduleRepeat(ScheduleRepeat.IteratorType.MONTHLY, executeTime);

		// 날짜들을 설정한다.
		DataArray<Integer> dates = dataMap.getIntegerArray("dates", true);
		// Each listed day needs its own setMonthly call; an empty list makes no call.
		for (int date : dates.getList()) {
			// 반복설정은 입력된 날짜만큼 호출해준다.
			scheduleRepeat.setMonthly(date);
		}

		// Holiday, restart and argument settings are not set here; the inherited createTrigger
		// applies them to this object afterwards.
		ScheduleInfo scheduleInfo =
				new ScheduleInfo(userName, scheduleStart, scheduleRepeat, scheduleLifetime);
		return scheduleInfo;
	}
}
