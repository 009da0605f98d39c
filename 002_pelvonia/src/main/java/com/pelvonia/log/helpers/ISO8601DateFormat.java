/*
 * Formats a date as year-month-day and time of day with milliseconds after a comma; it is the
 * default for %d.
 */
package com.pelvonia.log.helpers;

import java.text.SimpleDateFormat;

/**
 * Dates as "yyyy-MM-dd HH:mm:ss,SSS", e.g. "2024-03-01 14:05:09,120".
 */
public class ISO8601DateFormat extends SimpleDateFormat {

  private static final long serialVersionUID = -759840745298755296L;

  public ISO8601DateFormat() {
    super("yyyy-MM-dd HH:mm:ss,SSS");
  }
}
