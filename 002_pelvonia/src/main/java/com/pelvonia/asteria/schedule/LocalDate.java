/*
 * Holds a calendar date as separate year, zero-based month and day fields, with parsing from and
 * formatting to a yyyy-MM-dd string, value equality and field-by-field ordering. The month follows
 * Calendar.MONTH, so the string constructor subtracts one and toString adds one back. Fields are
 * stored as given and are not checked against the calendar.
 */
package com.pelvonia.asteria.schedule;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class LocalDate implements Comparable, Serializable {

  private int _year;
  private int _month;
  private int _day;

  /**
   * These are shared by every instance, and DecimalFormat is not thread-safe, which is why
   * toString locks on the class while using them.
   */
  private static DecimalFormat _format00 = new DecimalFormat("00");
  private static DecimalFormat _format0000 = new DecimalFormat("0000");

  /**
   * 今日の日付を設定する。
   */
  public LocalDate() {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    _year = cal.get(Calendar.YEAR);
    _month = cal.get(Calendar.MONTH);
    _day = cal.get(Calendar.DATE);
  }

  /**
   * @param year 年 (ex. 2004)
   * @param month 月 (0-11)
   * @param day 日 (1-31)
   */
  public LocalDate(final int year, final int month, final int day) {
    _year = year;
    _month = month;
    _day = day;
  }

  /**
   * xxxx-xx-xx 形式の文字列で作成する。
   */
  public LocalDate(final String s) throws IllegalArgumentException {
    // Only the length and dash positions are checked here; a non-numeric part then fails in
    // parseInt and is rethrown as IllegalArgumentException.
    if (s == null || s.length() != 10 || s.charAt(4) != '-' || s.charAt(7) != '-') {
      throw new IllegalArgumentException();
    }
    try {
      _year = Integer.parseInt(s.substring(0, 4));
      _month = Integer.parseInt(s.substring(5, 7)) - 1;
      _day = Integer.parseInt(s.substring(8, 10));
    } catch (final NumberFormatException e) {
      throw new IllegalArgumentException();
    }
  }

  public int getYear() {
    return _year;
  }

  public int getMonth() {
    return _month;
  }

  public int getDay() {
    return _day;
  }

  public void setYear(final int year) {
    _year = year;
  }

  public void setMonth(final int month) {
    _month = month;
  }

  public void setDay(final int day) {
    _day = day;
  }

  public String toString() {
    synchronized (LocalDate.class) {
      // For year 2004, month 0, day 5 this gives "2004-01-05"; the year is padded to four digits.
      return new StringBuilder(16).append(_format0000.format(_year)).append('-').append(_format00.format(_month + 1)).append('-').append(_format00.format(_day)).toString();
    }
  }

  public boolean equals(final Object o) {
    if (o instanceof LocalDate) {
      final LocalDate l = (LocalDate)o;
      return l._year == _year && l._month == _month && l._day == _day;
    } else {
      return false;
    }
  }

  public int hashCode() {
    int result = 17;
    result = 37 * result + _year;
    result = 37 * result + _month;
    result = 37 * result + _day;
    return result;
  }

  public int compareTo(final LocalDate o) {
    if (_year < o._year) return -1;
    if (_year > o._year) return 1;
    if (_month < o._month) return -1;
    if (_month > o._month) return 1;
    if (_day < o._day) return -1;
    if (_day > o._day) return 1;
    return 0;
  }

  public int compareTo(final Object o) {
    return compareTo((LocalDate)o);
  }

  static long calcDiffLong(final int year, final int month, final int day) {
    // Builds an ordering key that treats every month as 31 days and every year as 372, so 2004, 0,
    // 15 gives 745488 + 0 + 15 = 745503. Keys order dates correctly, but gaps across short months
    // exceed the real day count. The product is computed in int before widening to long.
    return year*31*12 + month*31 + day;
  }

  static long calcDiffLong(final Calendar cal) {
    return calcDiffLong(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
  }

}
