/*
 * Shared sizes and time spans: VALUE_SIZEOF is the byte width of one stored double, and the RANGE_
 * values are spans in seconds, with a month fixed at 31 days and a year at 366.
 */
package com.pelvonia.asteria.statistics;

public class Constants {
    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private Constants() {
    }

    public static final int VALUE_SIZEOF = 8;

    public static final long RANGE_10MIN = 10*60; // 10분
    public static final long RANGE_15MIN = 15*60; // 15분
    public static final long RANGE_30MIN = 30*60; // 30분
    public static final long RANGE_1HOUR = 1*60*60; // 1시간
    public static final long RANGE_3HOUR = 3*60*60; // 3시간
    public static final long RANGE_6HOUR = 6*60*60; // 6시간
    public static final long RANGE_12HOUR = 12*60*60; // 12시간
    public static final long RANGE_1DAY = 1*24*60*60; // 1일
    public static final long RANGE_1WEEK = 7*24*60*60; // 1주
    public static final long RANGE_1MONTH = 31*24*60*60; // 1달
    public static final long RANGE_3MONTH = 92*24*60*60; // 3달
    public static final long RANGE_6MONTH = 183*24*60*60; // 6달
    public static final long RANGE_1YEAR = 366*24*60*60; // 1년
}
