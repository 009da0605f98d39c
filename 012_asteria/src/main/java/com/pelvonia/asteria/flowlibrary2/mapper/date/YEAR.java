/*
 * Returns the calendar year of a single date input, read through the calendar from
 * getPropertyCalendar, so the result depends on that calendar's time zone and settings.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Calendar;
import java.util.Date;

public class YEAR extends DateFunction {
    private static final String FUNCTION_NAME = "YEAR";
    public String getFunctionName() { return FUNCTION_NAME; }

    public boolean checkInputCount() {
        return getInputList().size() == 1;
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        Date date = in[0].dateValue();

        Calendar cal = getPropertyCalendar();
        cal.setTime(date);

        out.setValue(cal.get(Calendar.YEAR));
    }
}
