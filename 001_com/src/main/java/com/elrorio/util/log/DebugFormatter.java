package com.elrorio.util.log;

import com.elrorio.util.ExceptionTools;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record for debug output: record time, level, logger name and message, then any
 * stack trace.
 */
public class DebugFormatter extends Formatter {

    private static final String TEMPLATE = "%1$tH:%1$tM:%1$tS.%1$tL [%2$s] %3$s: %4$s%n%5$s";

    @Override
    public String format(LogRecord record) {
        return String.format(TEMPLATE,
                record.getMillis(),
                record.getLevel().getName(),
                record.getLoggerName(),
                formatMessage(record),
                record.getThrown() != null ? ExceptionTools.stackTraceOf(record.getThrown()) : "");
    }
}
