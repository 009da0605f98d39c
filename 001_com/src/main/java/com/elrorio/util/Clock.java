package com.elrorio.util;

import java.util.Calendar;
import java.util.concurrent.locks.LockSupport;

/**
 * Util class for looking at time.
 */
public class Clock {

  /**
   * Source of the current time. Replacing the provider changes what every static method here sees
   * as now.
   */
  public interface Provider {

    long now();
  }

  public static class SystemTime implements Provider {

    @Override
    public long now() {
      return System.currentTimeMillis();
    }
  }

  /**
   * One provider is shared by the whole process.
   */
  private static Provider provider = new SystemTime();

  public static Provider provider() {
    return provider;
  }

  public static void provider(Provider provider) {
    Clock.provider = provider;
  }

  /**
   * Get the current time in some internal representation.
   *
   * @return the current time
   */
  public static long now() {
    // The unit is whatever the provider returns. SystemTime gives epoch milliseconds, and after,
    // before and elapsedSince assume the same unit.
    return provider.now();
  }

  /**
   * Check if date is after now.
   *
   * @return true if now is before the date, false otherwise
   */
  public static boolean isBefore(long date) {
    // Inclusive: a date equal to now counts as both before and after.
    return now() <= date;
  }

  /**
   * Check if date is before now.
   *
   * @return true if now is after the date, false otherwise
   */
  public static boolean isAfter(long date) {
    return date <= now();
  }

  public static long after(long period) {
    return now() + period;
  }

  public static long before(long period) {
    return now() - period;
  }

  /**
   * Calculates how much time has elapsed between date and the
   * current time.
   *
   * @param date the date to calculate
   * @return an time lapse in default internal time representation
   */
  public static long elapsedSince(long date) {
    return now() - date;
  }

  /**
   * Provides the previous nearest day midnight
   *
   * @return previous nearest day midnight
   */
  public static long midnight() {
    // Uses the default time zone.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  public static void await(long period) {
    // period is in milliseconds and is converted to nanoseconds. Non-positive periods return at
    // once, and parkNanos may return before the period ends.
    if (period > 0) {
      LockSupport.parkNanos(period * 1000 * 1000);
    }
  }

  private Clock() {
  }
}
