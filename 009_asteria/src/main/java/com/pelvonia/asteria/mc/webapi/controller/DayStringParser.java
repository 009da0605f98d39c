/*
 * Splits a compact period string into numeric year, month, week and day parts according to an
 * aggregate type, slicing once in the constructor and converting to Integer on each getter call.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryBuilder;

class DayStringParser {
    private FlowMetricsSummaryBuilder.AggregateType _type;
    private String _dayString;

    private String year;
    private String month;
    private String day;
    private String weekInYear;

    public DayStringParser(String dayString, FlowMetricsSummaryBuilder.AggregateType type) {
        _type = type;
        _dayString = dayString;

        parse();
    }

    /**
     * The first four characters are always the year; Month and Week take everything after them,
     * while Day takes two month characters and the rest as day. A string too short for this throws
     * StringIndexOutOfBoundsException, and any other aggregate type gives IllegalStateException.
     */
    private void parse() {
        year = _dayString.substring(0, 4);

        switch (getType()) {
            case Month:
                month = _dayString.substring(4);
                break;

            case Week:
                weekInYear = _dayString.substring(4);
                break;

            case Day:
                month = _dayString.substring(4, 6);
                day = _dayString.substring(6);
                break;

            default:
                throw new IllegalStateException();
        }
    }

    public FlowMetricsSummaryBuilder.AggregateType getType() {
        return _type;
    }

    public Integer getYear() {
        // Digits are only checked here, so a non-numeric part raises NumberFormatException at the
        // getter rather than during parsing.
        return toNumber(year);
    }

    public Integer getMonth() {
        return toNumber(month);
    }

    public Integer getDay() {
        return toNumber(day);
    }

    public Integer getWeekInYear() {
        return toNumber(weekInYear);
    }

    /**
     * The parts are written out as numbers, so "03" gives 3. A field the type does not use gives
     * null.
     */
    private static Integer toNumber(String part) {
        return part == null ? null : Integer.valueOf(part);
    }
}
