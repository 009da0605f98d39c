/*
 * Formats a record as one line of time, level and message, followed by any stack trace.
 */
package com.elrorio.util.log;

import com.elrorio.util.ExceptionTools;
import com.elrorio.util.SuppressObfuscation;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

@SuppressObfuscation
public class SimpleFormatter extends Formatter {

    /**
     * The time is month.day.year hour:minute:second, taken when formatting rather than from the
     * record. The level is right-aligned in seven characters, so INFO prints as [   INFO].
     */
    private static final String TEMPLATE = "%1$tm.%1$td.%1$tY %1$tH:%1$tM:%1$tS [%2$7s] %3$s%n%4$s";
    
    @Override
    public String format(final LogRecord record) {
        return String.format(TEMPLATE,
                Calendar.getInstance(),
                record.getLevel().getLocalizedName(),
                formatMessage(record),
                (record.getThrown() != null) ? ExceptionTools.stackTraceOf(record.getThrown()) : "");
    }
}
