/*
 * Converts between interval schedule settings in a DataMap and ScheduleInfo. The repeat holds a
 * numeric interval plus an optional daily window given by validTimeStart and validTimeEnd. The
 * getLocalTime override treats empty or "0:0:0" window bounds as absent. On output, absent bounds
 * are written as empty strings.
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

public class IntervalTriggerConverter extends ScheduleTriggerConverter {

    @Override
    protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo) {
        info.putString("startTime", getStartTime(scheduleInfo));
        info.putString("endTime", getEndTime(scheduleInfo));

        ScheduleRepeat repeat = scheduleInfo.getRepeat();
        // A null bound is written as "", which the getLocalTime override turns back into null on
        // the next create.
        info.putString("validTimeStart", repeat.getValidTimeStart() == null ? "" : DateTimeUtil.formatLocalTime(repeat
            .getValidTimeStart()));
        info.putString("validTimeEnd", repeat.getValidTimeEnd() == null ? "" : DateTimeUtil.formatLocalTime(repeat
            .getValidTimeEnd()));

        info.putNumber("interval", repeat.getInterval());
    }

    @Override
    protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo) {

    }

    @Override
    protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException, DataParseException,
        RestException {

        Date startTime = getDate(dataMap, "startTime", true);

        ScheduleStart scheduleStart = new ScheduleStart(startTime);

        String endTimeStr = dataMap.getString("endTime");
        ScheduleLifetime scheduleLifetime = StringUtil.isEmpty(endTimeStr) ? null : new ScheduleLifetime(
            CommonUtils.parseTime(endTimeStr));

        // interval is mandatory, and its number is converted to long for the repeat.
        ScheduleRepeat scheduleRepeat = new ScheduleRepeat(dataMap.getNumber("interval", true).longValue());

        // set interval valid time
        LocalTime validTimeStart = getLocalTime(dataMap.getString("validTimeStart"));
        LocalTime validTimeEnd = getLocalTime(dataMap.getString("validTimeEnd"));
        scheduleRepeat.setValidTime(validTimeStart, validTimeEnd);

        // set schedule information
        ScheduleInfo scheduleInfo = new ScheduleInfo(userName, scheduleStart, scheduleRepeat, scheduleLifetime);

        return scheduleInfo;
    }

    @Override
    protected LocalTime getLocalTime(String validTimeStr) throws RestException {
        // Both an empty string and the literal "0:0:0" map to null, meaning that bound is unset,
        // rather than being parsed as midnight.
        if (StringUtil.isEmpty(validTimeStr) || "0:0:0".equals(validTimeStr)) {
            return null;
        }

        return super.getLocalTime(validTimeStr);
    }
}
