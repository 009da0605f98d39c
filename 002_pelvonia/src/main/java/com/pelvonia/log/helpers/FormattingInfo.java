package com.pelvonia.log.helpers;

/**
 * The width options of one conversion in a pattern: "%-5.30p" is left aligned, at least 5 and at
 * most 30 characters.
 */
public class FormattingInfo {

  int min = -1;
  int max = Integer.MAX_VALUE;
  boolean leftAlign = false;

  void reset() {
    min = -1;
    max = Integer.MAX_VALUE;
    leftAlign = false;
  }
}
