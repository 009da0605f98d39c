package com.pelvonia.log.helpers;

import java.text.SimpleDateFormat;

/**
 * Dates as "dd MMM yyyy HH:mm:ss,SSS", e.g. "01 Mar 2024 14:05:09,120".
 */
public class DateTimeDateFormat extends SimpleDateFormat {

  private static final long serialVersionUID = 5547637772208514971L;

  public DateTimeDateFormat() {
    super("dd MMM yyyy HH:mm:ss,SSS");
  }
}
