package com.pelvonia.log.helpers;

import java.text.SimpleDateFormat;

/**
 * Time of day only, as "HH:mm:ss,SSS", e.g. "14:05:09,120".
 */
public class AbsoluteTimeDateFormat extends SimpleDateFormat {

  private static final long serialVersionUID = -388856345976723342L;

  public AbsoluteTimeDateFormat() {
    super("HH:mm:ss,SSS");
  }
}
