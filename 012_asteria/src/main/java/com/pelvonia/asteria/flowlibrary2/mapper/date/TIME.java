/*
 * Builds a date whose time of day comes from three or four integer inputs (hour, minute, second
 * and an optional millisecond) and whose year, month and day are those already held by the
 * calendar from getPropertyCalendar.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Calendar;

public class TIME extends DateFunction {
    private static final String FUNCTION_NAME = "TIME";
    public String getFunctionName() { return FUNCTION_NAME; }

    public boolean checkInputCount() {
        int cnt = getInputList().size();
        return 3 <= cnt && cnt <= 4;
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        int hour = in[0].intValue();
        int minute = in[1].intValue();
        int second = in[2].intValue();

        Calendar cal = getPropertyCalendar();

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(year, month, day, hour, minute, second);
        // Milliseconds are zeroed first so that, with only three inputs, no leftover fraction from
        // the calendar stays in the result.
        cal.set(Calendar.MILLISECOND, 0);

        if (in.length >= 4) {
            int millisecond = in[3].intValue();
            cal.set(Calendar.MILLISECOND, millisecond);
        }

        out.setValue(cal.getTime());
    }
}
