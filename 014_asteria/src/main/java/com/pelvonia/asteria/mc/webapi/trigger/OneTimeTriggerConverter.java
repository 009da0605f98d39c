package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleStart;

import java.util.Date;

/**
 * 일회성 스케줄 변환기.
 */
public class OneTimeTriggerConverter extends ScheduleTriggerConverter {
	/**
	 * @param info
	 * @param scheduleInfo
	 * @see com.pelvonia.asteria.mc.webapi.trigger.ScheduleTriggerConverter#setScheduleBasicInfo(DataMap, com.pelvonia.asteria.schedule.ScheduleInfo)
	 */
	protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo) {
	}

	/**
	 * ScheduleTrigger-OneTime 정보를 무시한다.
	 * 일회성 스케줄은 기본 스케줄 정보를 보지 않는다 - setScheduleBasicInfo 참조.
	 *
	 * @param info Map 객체.
	 * @param scheduleInfo 스케줄 정보.
	 * @see com.pelvonia.asteria.mc.webapi.trigger.ScheduleTriggerConverter#setScheduleDetailInfo(DataMap, com.pelvonia.asteria.schedule.ScheduleInfo)
	 */
	protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo) {
		// 기본 스케줄 정보의 상세 정보는 무시한다.
	}
	/**
	 * @param dataMap
	 * @param userName
	 * @return ScheduleInfo.
	 * @see com.pelvonia.asteria.mc.webapi.trigger.ScheduleTriggerConverter#createScheduleInfo(com.pelvonia.asteria.mc.webapi.DataMap, String)
	 */
	protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException, DataParseException, RestException {

		// 시작일만 사용하며, 종료일은 없다.
		Date startTime = getDate(dataMap, "nextExecuteTime", false);
		// Unlike checkValid, this does not reject an empty nextExecuteTime with 2102; the value
		// goes straight to parseTime.
		ScheduleStart scheduleStart = new ScheduleStart(startTime);

		// A null repeat is what getScheduleType reads as oneTime, and a null lifetime means there
		// is no end time.
		ScheduleInfo scheduleInfo = new ScheduleInfo(userName, scheduleStart, null, null);
		return scheduleInfo;
	}

	/**
	 * 수정가능여부를 판단한다.
	 *
	 * @param dataMap
	 * @param user
	 * @throws com.pelvonia.asteria.mc.webapi.DataException
	 * @throws RestException
	 * @throws DataParseException
	 * @see com.pelvonia.asteria.mc.webapi.trigger.TriggerConverter#checkValid(DataMap, com.pelvonia.asteria.mc.webapi.user.McUser)
	 */
	protected void checkValid(DataMap dataMap, McUser user)
			throws DataException, RestException, DataParseException {
		// 수정시, 시작시간이 이미 지났을 수 없다.
		Date startTime = getDate(dataMap, "nextExecuteTime", true);
		// before is strict, so a time equal to the current instant passes. Any earlier time is
		// rejected with 2101 naming the key.
		if (startTime.before(new Date())) {
			throw new RestException(2101, "nextExecuteTime");
		}
	}
}
