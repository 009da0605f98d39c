package com.pelvonia.log;

import com.pelvonia.log.helpers.PatternConverter;
import com.pelvonia.log.helpers.PatternParser;
import com.pelvonia.log.spi.LoggingEvent;

/**
 * Formats events by a conversion pattern; see PatternParser for the conversion letters.
 * Subclasses add letters by returning their own parser from createPatternParser.
 */
public class PatternLayout extends Layout {

  /** Message and line separator. */
  public static final String DEFAULT_CONVERSION_PATTERN = "%m%n";

  private final StringBuffer sbuf = new StringBuffer(256);

  private String pattern;

  private PatternConverter head;

  public PatternLayout() {
    this(DEFAULT_CONVERSION_PATTERN);
  }

  public PatternLayout(String pattern) {
    this.pattern = pattern;
    head = createPatternParser((pattern == null) ? DEFAULT_CONVERSION_PATTERN : pattern).parse();
  }

  /** Replaces the pattern; the option name in configuration files is ConversionPattern. */
  public void setConversionPattern(String conversionPattern) {
    pattern = conversionPattern;
    head = createPatternParser(conversionPattern).parse();
  }

  public String getConversionPattern() {
    return pattern;
  }

  public void activateOptions() {
  }

  protected PatternParser createPatternParser(String pattern) {
    return new PatternParser(pattern);
  }

  public synchronized String format(LoggingEvent event) {
    sbuf.setLength(0);
    for (PatternConverter c = head; c != null; c = c.next) {
      c.format(sbuf, event);
    }
    return sbuf.toString();
  }

  /** The pattern has no letter for the throwable, so appenders write it after the text. */
  public boolean ignoresThrowable() {
    return true;
  }
}
