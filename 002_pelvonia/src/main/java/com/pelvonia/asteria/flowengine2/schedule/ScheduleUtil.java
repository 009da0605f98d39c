/*
 * Helpers for showing schedules as text and for converting times of day. A time of day is carried
 * as a Date pinned to the epoch day in the default time zone, built by one private helper. Values
 * made here therefore compare equal when their hour, minute and second match, and date2LocalTime
 * reads the same fields back. The string helpers render an interval given in seconds and a
 * repeat's weekday or month-day set.
 */
package com.pelvonia.asteria.flowengine2.schedule;

import com.pelvonia.asteria.schedule.ScheduleRepeat;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

public class ScheduleUtil {

    /**
     * 00:00:00 (on 1970-01-01, default time zone), the value time-of-day fields show for "no time".
     */
    public static final Date TIME_ZERO = toDate(0, 0, 0);

    /**
     * The time of day as a Date on 1970-01-01 in the default time zone; null gives null.
     */
    public static Date localTime2Date(java.time.LocalTime time) {
        if (time == null) return null;
        return toDate(time.getHour(), time.getMinute(), time.getSecond());
    }

    /**
     * The time of day as a Date on 1970-01-01 in the default time zone; null gives null.
     */
    public static Date localTime2Date(com.pelvonia.asteria.schedule.LocalTime time) {
        if (time == null) return null;
        return toDate(time.getHour(), time.getMinute(), time.getSecond());
    }

    /**
     * The time of day (default time zone) of the date; the date part is dropped. Null gives null.
     */
    public static com.pelvonia.asteria.schedule.LocalTime date2LocalTime(Date date) {
        if (date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return new com.pelvonia.asteria.schedule.LocalTime(
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    private static Date toDate(int hour, int minute, int second) {
        // clear() zeroes every field, milliseconds included, so only the given time on the fixed
        // epoch day remains and equal inputs give equal Dates.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1970, Calendar.JANUARY, 1, hour, minute, second);
        return cal.getTime();
    }

    // weekdayのString表記
    private static final String[] V_WEEKDAY = {
        "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };

	// 時間のString表記を行うAPI
    public static String getIntervalString(long t) {

    	StringBuilder buf = new StringBuilder();

        // Unlike ScheduleList's formatter, this one joins the parts without spaces. 3725 gives
        // "1h2min5sec", 60 gives "1min", and 0 or any negative value gives an empty string, since
        // no part is then above zero.
        long h = t / 3600;
        long m = (t / 60) % 60;
        long s = t % 60;

        if ( h > 0 ) {
            buf.append(h).append("h");
        }
        if ( m > 0 ) {
            buf.append(m).append("min");
        }
        if ( s > 0 ) {
            buf.append(s).append("sec");
        }
        return buf.toString();
    }

	// iterator表記のString化を行うAPI
    public static String getIteratorString(ScheduleRepeat repeat) {
        // interval指定ではiteratorは使えない
        if (!ScheduleRepeat.RepeaterType.ITERATOR.equals(repeat.getRepeaterType()))
            return null;

        // Weekly sets test bits 1 to 7 only, mapped through V_WEEKDAY; bits 2 and 6 give
        // "[Mon,Fri]" and an empty set gives "[]".
        if ( ScheduleRepeat.IteratorType.WEEKLY.equals(repeat.getIteratorType()) ) {
            BitSet bs = repeat.getIterator();
            // 全曜日OKのときはDailyとする
            if ( bs.get(1) && bs.get(2) && bs.get(3) && bs.get(4) &&
                 bs.get(5) && bs.get(6) && bs.get(7) ) {
                return "[Daily]";
            } else {
                StringBuilder buf = new StringBuilder(64);
                buf.append('[');
                boolean bComma = false;
                // bComma makes every name but the first be preceded by a comma.
                for ( int i=1; i<=7; i++ ) {
                    if ( bs.get(i) ) {
                        if ( bComma ) {
                            buf.append(',');
                        }
                        buf.append(V_WEEKDAY[i-1]);
                        bComma = true;
                    }
                }
                buf.append(']');
                return buf.toString();
            }
        } else {
            // monthlyの場合
            BitSet bs = repeat.getIterator();
            StringBuilder buf = new StringBuilder(64);
            buf.append('[');
            boolean bComma = false;
            // Month days are listed from bit 0 up to the highest set bit, so bits 1 and 15 give
            // "[1,15]"; any non-weekly iterator type takes this path.
            for ( int i=0; i<bs.length(); i++ ) {
                if ( bs.get(i) ) {
                    if ( bComma ) {
                        buf.append(',');
                    }
                    buf.append(i);
                    bComma = true;
                }
            }
            buf.append(']');
            return buf.toString();
        }
    }
}
