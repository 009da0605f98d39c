/*
 * Converts between daily schedule settings in a DataMap and ScheduleInfo. createScheduleInfo()
 * requires startTime and executeTime, while endTime is optional. setScheduleBasicInfo() writes the
 * start, end and daily kick time back out as strings.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;
import com.pelvonia.asteria.schedule.ScheduleStart;
import com.pelvonia.asteria.util.DateTimeUtil;
import com.pelvonia.asteria.util.StringUtil;

import java.time.LocalTime;
import java.util.Date;

public class DailyTriggerConverter extends ScheduleTriggerConverter {

    @Override
    protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo) {
        info.putString("startTime", getStartTime(scheduleInfo));
        info.putString("endTime", getEndTime(scheduleInfo));
        // The kick time stored in the repeat is the time of day at which the schedule runs each
        // day.
        info.putString("executeTime", DateTimeUtil.formatLocalTime(scheduleInfo.getRepeat().getKickTime()));
    }

    @Override
    protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo) {
        // nothing specific
    }

    @Override
    protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException, DataParseException,
        RestException {

        // The true flag makes startTime mandatory.
        Date startTime = getDate(dataMap, "startTime", true);

        ScheduleStart scheduleStart = new ScheduleStart(startTime);

        String endTimeStr = dataMap.getString("endTime");
        // A missing or empty endTime gives a null lifetime. A present value is parsed with
        // CommonUtils.parseTime.
        ScheduleLifetime scheduleLifetime = StringUtil.isEmpty(endTimeStr) ? null : new ScheduleLifetime(
            CommonUtils.parseTime(endTimeStr));

        // executeTime is mandatory and is parsed as a time of day to become the daily repeat's
        // kick time.
        LocalTime executeTime = getLocalTime(dataMap.getString("executeTime", true));
        ScheduleRepeat scheduleRepeat = new ScheduleRepeat(executeTime);

        // set schedule information
        ScheduleInfo scheduleInfo = new ScheduleInfo(userName, scheduleStart, scheduleRepeat, scheduleLifetime);

        return scheduleInfo;
    }
}
