package com.pelvonia.log.helpers;

import com.pelvonia.log.spi.LoggingEvent;

/**
 * One piece of a parsed pattern. Converters form a linked list; each writes its text, padded or
 * cut to its width options.
 */
public abstract class PatternConverter {

  public PatternConverter next;

  int min = -1;
  int max = Integer.MAX_VALUE;
  boolean leftAlign = false;

  protected PatternConverter() {
  }

  protected PatternConverter(FormattingInfo fi) {
    min = fi.min;
    max = fi.max;
    leftAlign = fi.leftAlign;
  }

  /** The text for the event; null is written as nothing, then padded. */
  protected abstract String convert(LoggingEvent event);

  /**
   * Appends the converted text. Text longer than the maximum keeps its last characters; text
   * shorter than the minimum is padded with spaces on the left, or on the right when left
   * aligned.
   */
  public void format(StringBuffer sbuf, LoggingEvent e) {
    String s = convert(e);
    if (s == null) {
      if (0 < min) {
        spacePad(sbuf, min);
      }
      return;
    }
    int len = s.length();
    if (len > max) {
      sbuf.append(s.substring(len - max));
    } else if (len < min) {
      if (leftAlign) {
        sbuf.append(s);
        spacePad(sbuf, min - len);
      } else {
        spacePad(sbuf, min - len);
        sbuf.append(s);
      }
    } else {
      sbuf.append(s);
    }
  }

  public void spacePad(StringBuffer sbuf, int length) {
    for (int i = 0; i < length; i++) {
      sbuf.append(' ');
    }
  }
}
