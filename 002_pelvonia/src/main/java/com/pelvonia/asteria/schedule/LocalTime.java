/*
 * Holds a time of day as hour, minute and second fields, with conversion to and from
 * java.time.LocalTime, value equality and ordering by hour, then minute, then second. The static
 * getRangeDiff and isRangeIn treat a start and end pair as a daily window that may wrap past
 * midnight. A null start means the start of the day and a null end means its end. Both methods
 * treat equal endpoints, or two nulls, as covering the whole day.
 */
package com.pelvonia.asteria.schedule;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class LocalTime implements Comparable, Serializable {

  private int _hour;
  private int _minute;
  private int _second;

  /**
   * 現在の時間を設定する。
   */
  public LocalTime() {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    _hour = cal.get(Calendar.HOUR_OF_DAY);
    _minute = cal.get(Calendar.MINUTE);
    _second = cal.get(Calendar.SECOND);
  }

  public LocalTime(final int hour, final int minute, final int second) {
    _hour = hour;
    _minute = minute;
    _second = second;
  }

  /**
   * The same time of day as a java.time.LocalTime; null gives null.
   */
  public static LocalTime of(final java.time.LocalTime time) {
    // Nanoseconds of the java.time value are dropped.
    return time == null ? null : new LocalTime(time.getHour(), time.getMinute(), time.getSecond());
  }

  /**
   * This time of day as a java.time.LocalTime. The fields must be in range (0-23, 0-59, 0-59).
   */
  public java.time.LocalTime toJavaTime() {
    return java.time.LocalTime.of(_hour, _minute, _second);
  }

  Date getTime() {
    // Milliseconds since midnight, so the Date lies on the epoch day; 01:00:00 gives 3600000.
    final int n = (_hour * 3600 + _minute * 60 + _second) * 1000;
    return new Date(n);
  }

  public int getHour() {
    return _hour;
  }

  public int getMinute() {
    return _minute;
  }

  public int getSecond() {
    return _second;
  }

  public void setHour(final int hour) {
    _hour = hour;
  }

  public void setMinute(final int minute) {
    _minute = minute;
  }

  public void setSecond(final int second) {
    _second = second;
  }

  public String toString() {
    // A fresh formatter is made on each call, so no shared state or lock is needed here.
    final DecimalFormat format00 = new DecimalFormat("00");
    return new StringBuilder(10).append(format00.format(_hour)).append(':').append(format00.format(_minute)).append(':').append(format00.format(_second)).toString();
  }

  public int hashCode() {
    int result = 17;
    result = 37 * result + _hour;
    result = 37 * result + _minute;
    result = 37 * result + _second;
    return result;
  }

  public boolean equals(final Object o) {
    return o instanceof LocalTime &&
        ((LocalTime)o)._hour == _hour &&
        ((LocalTime)o)._minute == _minute &&
        ((LocalTime)o)._second == _second;
  }

  public int compareTo(final int hour, final int minute, final int second) {
    if (_hour < hour) return -1;
    if (_hour > hour) return 1;
    if (_minute < minute) return -1;
    if (_minute > minute) return 1;
    if (_second < second) return -1;
    if (_second > second) return 1;
    return 0;
  }

  public int compareTo(final LocalTime o) {
    return compareTo(o._hour, o._minute, o._second);
  }

  public int compareTo(final Object o) {
    return compareTo((LocalTime)o);
  }

  public static int getRangeDiff(final LocalTime start, final LocalTime end) {
    // Returns the window length in seconds. A wrapping window counts up to midnight and on from
    // it: 22:00:00 to 02:00:00 gives 86400 - 79200 + 7200 = 14400.
    if (start == null && end == null) return 3600 * 24;
    if (start != null && end != null) {
      final int s = start.getHour() * 3600 + start.getMinute() * 60 + start.getSecond();
      final int e = end.getHour() * 3600 + end.getMinute() * 60 + end.getSecond();
      final int compareto = start.compareTo(end);
      if (compareto == 0) {
        return 3600 * 24;
      } else if (compareto < 0) {
        return e - s;
      } else {
        return 3600 * 24 - s + e;
      }
    } else if (start != null) {
      return 3600 * 24 - (start.getHour() * 3600 + start.getMinute() * 60 + start.getSecond());
    } else {
      return end.getHour() * 3600 + end.getMinute() * 60 + end.getSecond();
    }
  }

  public static boolean isRangeIn(final LocalTime start, final LocalTime end, final int hour, final int minute, final int second) {
    if (start == null && end == null) return true;
    if (start != null && end != null) {
      // Both bounds are inclusive, and in a non-wrapping window the time must lie between them.
      if (start.compareTo(end) < 0) {
        if (start.compareTo(hour, minute, second) <= 0 && end.compareTo(hour, minute, second) >= 0) return true;
      } else {
        // When start is not before end the window wraps, so being at or after start or at or
        // before end is enough. With 22:00 to 02:00, 23:30 is in and 12:00 is out, and equal
        // bounds accept every time.
        if (start.compareTo(hour, minute, second) <= 0 || end.compareTo(hour, minute, second) >= 0) return true;
      }
    } else {
      if (start != null) {
        if (start.compareTo(hour, minute, second) <= 0) return true;
      } else {
        if (end.compareTo(hour, minute, second) >= 0) return true;
      }
    }

    return false;
  }

  public static boolean isRangeIn(final LocalTime start, final LocalTime end, final LocalTime time) {
    return isRangeIn(start, end, time.getHour(), time.getMinute(), time.getSecond());
  }

}
