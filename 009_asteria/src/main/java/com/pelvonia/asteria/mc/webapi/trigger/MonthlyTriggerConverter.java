/*
 * Converts between monthly schedule settings in a DataMap and ScheduleInfo. On input, it requires
 * startTime, executeTime and a "dates" integer array, and each date is passed to
 * ScheduleRepeat.setMonthly. On output, it reads the repeat's BitSet back into a "dates" array
 * alongside the start, end and execute times.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.IntegerArray;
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

public class MonthlyTriggerConverter extends ScheduleTriggerConverter {

    @Override
    protected void setScheduleBasicInfo(DataMap info, ScheduleInfo scheduleInfo) {
        info.putString("startTime", getStartTime(scheduleInfo));
        info.putString("endTime", getEndTime(scheduleInfo));
        ScheduleRepeat repeat = scheduleInfo.getRepeat();

        info.putString("executeTime", DateTimeUtil.formatLocalTime(repeat.getKickTime()));

        // The BitSet is indexed by day of month, so bit 5 set means the schedule runs on the 5th.
        BitSet bitSet = repeat.getIterator();
        DataArray<Integer> dateArray = new IntegerArray();
        // Only indices 1 through 31 are scanned, so a bit at index 0 or above 31 is never listed.
        // For example, bits 1 and 15 give dates [1, 15].
        for (int i = 1, n = 31; i <= n; i++) {
            if (bitSet.get(i)) {
                dateArray.add(i);
            }
        }
        info.putDataArray("dates", dateArray);
    }

    @Override
    protected void setScheduleDetailInfo(DataMap info, ScheduleInfo scheduleInfo) {
        // nothing specific
    }

    @Override
    protected ScheduleInfo createScheduleInfo(DataMap dataMap, String userName) throws DataException, DataParseException,
        RestException {

        Date startTime = getDate(dataMap, "startTime", true);

        // set information
        ScheduleStart scheduleStart = new ScheduleStart(startTime);

        String endTimeStr = dataMap.getString("endTime");
        ScheduleLifetime scheduleLifetime = StringUtil.isEmpty(endTimeStr) ? null : new ScheduleLifetime(
            CommonUtils.parseTime(endTimeStr));

        LocalTime executeTime = getLocalTime(dataMap.getString("executeTime", true));
        // The repeat is built as MONTHLY with executeTime as the time of day it fires.
        ScheduleRepeat scheduleRepeat = new ScheduleRepeat(ScheduleRepeat.IteratorType.MONTHLY, executeTime);
        // dates is mandatory. Each listed day is then added to the repeat one at a time.
        DataArray<Integer> dates = dataMap.getIntegerArray("dates", true);
        for (int date : dates.getList()) {
            scheduleRepeat.setMonthly(date);
        }

        // set schedule information
        ScheduleInfo scheduleInfo = new ScheduleInfo(userName, scheduleStart, scheduleRepeat, scheduleLifetime);

        return scheduleInfo;
    }
}
