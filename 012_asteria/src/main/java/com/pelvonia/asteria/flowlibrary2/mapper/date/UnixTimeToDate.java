/*
 * Turns a count of time since the Unix epoch into a date. The input is read as milliseconds when
 * TimeUnit is exactly milliseconds and as seconds for any other value. Integer inputs are used
 * directly, strings are parsed as decimals, and any other type raises a MapperException.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

public class UnixTimeToDate extends Function {
    private static final String FUNCTION_NAME = "UnixTimeToDate";
    public String getFunctionName() { return FUNCTION_NAME; }

    // プロパティ
    private static final String PROPERTY_TIME_UNIT = "TimeUnit";

    // プロパティ「TimeUnit」の値一覧
    private static final String TIME_UNIT_MILLISECONDS = "milliseconds";
    private static final String TIME_UNIT_SECONDS = "seconds";

    // Exception messages
    private static final String MSG_INVALID_INPUT_TYPE = "1";
    private static final String MSG_INVALID_STRING_INPUT = "2";

    protected void internalInit() {
        registProperty(PROPERTY_TIME_UNIT, Value.TYPE_STRING, true);
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        try {
            String timeUnit = getPropertyString(PROPERTY_TIME_UNIT);
            Value.Type type = in[0].getType();
            java.math.BigDecimal decimal;

            if (type == Value.TYPE_INTEGER) {
                long longValue = in[0].longValue();
                decimal = new java.math.BigDecimal(longValue);

            } else if (type == Value.TYPE_STRING) {
                String text = in[0].strValue();

                try {
                    decimal = new java.math.BigDecimal(text);
                } catch (Exception e) {
                    throw new MapperException(getMessage(MSG_INVALID_STRING_INPUT, text));
                }
            } else {
                throw new MapperException(getMessage(MSG_INVALID_INPUT_TYPE, type));
            }

            // Seconds are scaled by 1000 before truncation to long, so the string 1.5 gives 1500
            // ms and 1.2345 gives 1234 ms.
            java.math.BigDecimal milliSeconds =
                timeUnit.equals(TIME_UNIT_MILLISECONDS) ? 
                decimal : decimal.scaleByPowerOfTen(3);

            out.setValue(new java.util.Date(milliSeconds.longValue()));

        } catch (MapperException me) {
            throw me;
        } catch (Exception e) {
            throw new MapperException(getMessage(e.getMessage()));
        }
    }
}
