/*
 * Turns a conversion pattern into a singly linked list of converters in one left-to-right pass,
 * driven by a small state machine held in state. The cursor i, the buffer currentLiteral and
 * formattingInfo are shared by parse, extractOption and finalizeConverter, so reading a brace
 * option moves the same cursor parse reads from. Plain text collects in currentLiteral and becomes
 * a literal converter when a conversion starts or the pattern ends. Each conversion letter copies
 * the pending width options into its converter, and addConverter then resets them.
 */
package com.pelvonia.log.helpers;

import com.pelvonia.log.Layout;
import com.pelvonia.log.spi.LocationInfo;
import com.pelvonia.log.spi.LoggingEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses a conversion pattern into a chain of PatternConverters. A conversion is '%', optional
 * width options ("-" left align, minimum width, "." and maximum width), a letter and, for some
 * letters, an option in braces. "%%" is a literal percent sign.
 *
 * <pre>
 *  c  logger name (option: keep only the last N parts)   C  caller class (option as for c)
 *  d  date (option: ISO8601, ABSOLUTE, DATE or a SimpleDateFormat pattern; default ISO8601)
 *  F  caller file   l  caller location   L  caller line   M  caller method
 *  m  message       n  line separator    p  level         r  ms since start   t  thread
 * </pre>
 * Subclasses add letters by overriding finalizeConverter and calling addConverter.
 */
public class PatternParser {

  private static final char ESCAPE_CHAR = '%';

  /**
   * LITERAL collects plain text, CONVERTER follows a '%', MIN and MAX read width digits, and DOT
   * expects the first digit after '.'.
   */
  private static final int LITERAL_STATE = 0;
  private static final int CONVERTER_STATE = 1;
  private static final int DOT_STATE = 3;
  private static final int MIN_STATE = 4;
  private static final int MAX_STATE = 5;

  private static final int FULL_LOCATION = 1000;
  private static final int METHOD_LOCATION = 1001;
  private static final int LINE_LOCATION = 1002;
  private static final int FILE_LOCATION = 1003;

  private int state;
  /**
   * Holds both plain text and the raw text of the conversion being read, so an unknown letter can
   * be written out exactly as typed.
   */
  protected StringBuffer currentLiteral = new StringBuffer(32);
  protected int patternLength;
  /**
   * The read position in pattern; extractOption moves it past a brace option, and it is also used
   * in error messages.
   */
  protected int i;
  private PatternConverter head;
  private PatternConverter tail;
  protected FormattingInfo formattingInfo = new FormattingInfo();
  protected String pattern;

  public PatternParser(String pattern) {
    this.pattern = pattern;
    patternLength = pattern.length();
    state = LITERAL_STATE;
  }

  private void addToList(PatternConverter pc) {
    if (head == null) {
      head = tail = pc;
    } else {
      tail.next = pc;
      tail = pc;
    }
  }

  /** The text inside braces right after the conversion letter, or null when there is none. */
  protected String extractOption() {
    // A '{' with no closing brace is not an option: i stays put and the brace is later read as
    // plain text. An empty "{}" returns an empty string.
    if ((i < patternLength) && (pattern.charAt(i) == '{')) {
      int end = pattern.indexOf('}', i);
      if (end > i) {
        String r = pattern.substring(i + 1, end);
        i = end + 1;
        return r;
      }
    }
    return null;
  }

  /** The brace option as a positive number, or 0 when it is missing or not a positive number. */
  protected int extractPrecisionOption() {
    String opt = extractOption();
    int r = 0;
    if (opt != null) {
      try {
        // For example "{2}" gives 2, while "{0}" and "{-1}" warn and give 0. "{x}" also warns and
        // gives 0, because r keeps its initial value.
        r = Integer.parseInt(opt.trim());
        if (r <= 0) {
          System.err.println("log: precision option (" + opt + ") is not a positive integer.");
          r = 0;
        }
      } catch (NumberFormatException e) {
        System.err.println("log: could not parse precision option \"" + opt + "\".");
      }
    }
    return r;
  }

  /** The head of the converter chain for the whole pattern. */
  public PatternConverter parse() {
    char c;
    i = 0;
    while (i < patternLength) {
      // After this line i already points past c, so pattern.charAt(i) below is the next character.
      c = pattern.charAt(i++);
      switch (state) {
        case LITERAL_STATE:
          // The last character is always plain text, even a '%'. This keeps the lookahead below
          // from reading past the end.
          if (i == patternLength) {
            currentLiteral.append(c);
            continue;
          }
          if (c == ESCAPE_CHAR) {
            if (pattern.charAt(i) == ESCAPE_CHAR) {
              currentLiteral.append(c);
              i++;
            } else {
              // Text read so far is flushed first. The buffer then restarts with '%' so the
              // conversion's raw text is kept.
              if (currentLiteral.length() != 0) {
                addToList(new LiteralPatternConverter(currentLiteral.toString()));
              }
              currentLiteral.setLength(0);
              currentLiteral.append(c);
              state = CONVERTER_STATE;
              formattingInfo.reset();
            }
          } else {
            currentLiteral.append(c);
          }
          break;
        case CONVERTER_STATE:
          currentLiteral.append(c);
          switch (c) {
            case '-':
              formattingInfo.leftAlign = true;
              break;
            case '.':
              state = DOT_STATE;
              break;
            default:
              // For example "%-5.30p": '-' sets leftAlign, '5' starts min, '.' moves to DOT, '3'
              // and '0' build max as 30, and 'p' finalizes.
              if (c >= '0' && c <= '9') {
                formattingInfo.min = c - '0';
                state = MIN_STATE;
              } else {
                finalizeConverter(c);
              }
          }
          break;
        case MIN_STATE:
          currentLiteral.append(c);
          if (c >= '0' && c <= '9') {
            // Each further digit shifts the value one decimal place: "%12m" reads 1, then 1*10+2 =
            // 12.
            formattingInfo.min = formattingInfo.min * 10 + (c - '0');
          } else if (c == '.') {
            state = DOT_STATE;
          } else {
            finalizeConverter(c);
          }
          break;
        case DOT_STATE:
          currentLiteral.append(c);
          if (c >= '0' && c <= '9') {
            // The first digit overwrites the Integer.MAX_VALUE left by reset rather than adding to
            // it.
            formattingInfo.max = c - '0';
            state = MAX_STATE;
          } else {
            // The conversion is abandoned. Its text, such as "%.x", stays in currentLiteral and is
            // later output as plain text.
            System.err.println("log: error in pattern \"" + pattern + "\": digit expected at position " + i + ".");
            state = LITERAL_STATE;
          }
          break;
        case MAX_STATE:
          currentLiteral.append(c);
          if (c >= '0' && c <= '9') {
            formattingInfo.max = formattingInfo.max * 10 + (c - '0');
          } else {
            finalizeConverter(c);
            state = LITERAL_STATE;
          }
          break;
        default:
          break;
      }
    }
    // Trailing text is flushed here. A conversion cut off by the end of the pattern, such as
    // "%-5", also ends up here as plain text. An empty pattern leaves head null.
    if (currentLiteral.length() != 0) {
      addToList(new LiteralPatternConverter(currentLiteral.toString()));
    }
    return head;
  }

  /** Makes the converter for a conversion letter; an unknown letter is kept as literal text. */
  protected void finalizeConverter(char c) {
    PatternConverter pc = null;
    switch (c) {
      case 'c':
        // The option is read from i, just past the letter, so it must follow the letter directly,
        // as in "%c{2}".
        pc = new CategoryPatternConverter(formattingInfo, extractPrecisionOption());
        break;
      case 'C':
        pc = new ClassNamePatternConverter(formattingInfo, extractPrecisionOption());
        break;
      case 'd':
        String dateFormatStr = "ISO8601";
        String dOpt = extractOption();
        if (dOpt != null) {
          dateFormatStr = dOpt;
        }
        DateFormat df;
        // Names match ignoring case. Any other text is taken as a SimpleDateFormat pattern, and an
        // invalid one falls back to ISO8601.
        if (dateFormatStr.equalsIgnoreCase("ISO8601")) {
          df = new ISO8601DateFormat();
        } else if (dateFormatStr.equalsIgnoreCase("ABSOLUTE")) {
          df = new AbsoluteTimeDateFormat();
        } else if (dateFormatStr.equalsIgnoreCase("DATE")) {
          df = new DateTimeDateFormat();
        } else {
          try {
            df = new SimpleDateFormat(dateFormatStr);
          } catch (IllegalArgumentException e) {
            System.err.println("log: could not instantiate SimpleDateFormat with " + dateFormatStr);
            df = new ISO8601DateFormat();
          }
        }
        pc = new DatePatternConverter(formattingInfo, df);
        break;
      case 'F':
        pc = new LocationPatternConverter(formattingInfo, FILE_LOCATION);
        break;
      case 'l':
        pc = new LocationPatternConverter(formattingInfo, FULL_LOCATION);
        break;
      case 'L':
        pc = new LocationPatternConverter(formattingInfo, LINE_LOCATION);
        break;
      case 'M':
        pc = new LocationPatternConverter(formattingInfo, METHOD_LOCATION);
        break;
      case 'm':
        pc = new BasicPatternConverter(formattingInfo, 'm');
        break;
      case 'n':
        pc = new BasicPatternConverter(formattingInfo, 'n');
        break;
      case 'p':
        pc = new BasicPatternConverter(formattingInfo, 'p');
        break;
      case 'r':
        pc = new BasicPatternConverter(formattingInfo, 'r');
        break;
      case 't':
        pc = new BasicPatternConverter(formattingInfo, 't');
        break;
      default:
        System.err.println("log: unexpected char [" + c + "] at position " + i + " in conversion pattern.");
        // An unknown letter prints the whole conversion as typed, so "%5q" prints %5q, and the
        // width options are not applied.
        pc = new LiteralPatternConverter(currentLiteral.toString());
        currentLiteral.setLength(0);
    }
    addConverter(pc);
  }

  /** Appends a converter made by finalizeConverter and goes back to reading literal text. */
  protected void addConverter(PatternConverter pc) {
    // Clears the conversion's raw text, which is only needed in the unknown-letter case.
    currentLiteral.setLength(0);
    addToList(pc);
    state = LITERAL_STATE;
    formattingInfo.reset();
  }

  private static class BasicPatternConverter extends PatternConverter {
    private final char type;

    BasicPatternConverter(FormattingInfo fi, char type) {
      super(fi);
      this.type = type;
    }

    public String convert(LoggingEvent event) {
      switch (type) {
        case 'r':
          return Long.toString(event.timeStamp - LoggingEvent.getStartTime());
        case 't':
          return event.getThreadName();
        case 'p':
          // String.valueOf gives the text "null" for an event without a level, so no padding-only
          // output occurs here.
          return String.valueOf(event.getLevel());
        case 'n':
          return Layout.LINE_SEP;
        default:
          // finalizeConverter passes only m, n, p, r and t, so this branch serves 'm'.
          return event.getRenderedMessage();
      }
    }
  }

  private static class LiteralPatternConverter extends PatternConverter {
    private final String literal;

    LiteralPatternConverter(String value) {
      literal = value;
    }

    /**
     * Overridden so literal text is never padded or cut.
     */
    public final void format(StringBuffer sbuf, LoggingEvent event) {
      sbuf.append(literal);
    }

    public String convert(LoggingEvent event) {
      return literal;
    }
  }

  private static class DatePatternConverter extends PatternConverter {
    private final DateFormat df;
    /**
     * One Date is reused for every event. Locking on it keeps concurrent calls from changing its
     * time or using the shared DateFormat at the same moment.
     */
    private final Date date = new Date();

    DatePatternConverter(FormattingInfo fi, DateFormat df) {
      super(fi);
      this.df = df;
    }

    public String convert(LoggingEvent event) {
      synchronized (date) {
        date.setTime(event.timeStamp);
        try {
          return df.format(date);
        } catch (Exception ex) {
          // A formatting failure yields null, which format writes as padding only.
          return null;
        }
      }
    }
  }

  private static class LocationPatternConverter extends PatternConverter {
    private final int type;

    LocationPatternConverter(FormattingInfo fi, int type) {
      super(fi);
      this.type = type;
    }

    public String convert(LoggingEvent event) {
      LocationInfo li = event.getLocationInformation();
      switch (type) {
        case FULL_LOCATION:
          return li.getFullInfo();
        case METHOD_LOCATION:
          return li.getMethodName();
        case LINE_LOCATION:
          return li.getLineNumber();
        case FILE_LOCATION:
          return li.getFileName();
        default:
          return null;
      }
    }
  }

  /** A dotted name, cut to its last precision parts when precision is positive. */
  private abstract static class NamedPatternConverter extends PatternConverter {
    private final int precision;

    NamedPatternConverter(FormattingInfo fi, int precision) {
      super(fi);
      this.precision = precision;
    }

    abstract String getFullyQualifiedName(LoggingEvent event);

    public String convert(LoggingEvent event) {
      String n = getFullyQualifiedName(event);
      if (n == null || precision <= 0) {
        return n;
      }
      // For "a.b.c.D" with precision 2, end starts at 6, lastIndexOf('.', 5) gives 5, then
      // lastIndexOf('.', 4) gives 3, and the result is "c.D". A name with fewer dots than
      // precision is returned whole.
      int end = n.length() - 1;
      for (int k = precision; k > 0; k--) {
        end = n.lastIndexOf('.', end - 1);
        if (end == -1) {
          return n;
        }
      }
      return n.substring(end + 1);
    }
  }

  private static class ClassNamePatternConverter extends NamedPatternConverter {
    ClassNamePatternConverter(FormattingInfo fi, int precision) {
      super(fi, precision);
    }

    String getFullyQualifiedName(LoggingEvent event) {
      return event.getLocationInformation().getClassName();
    }
  }

  private static class CategoryPatternConverter extends NamedPatternConverter {
    CategoryPatternConverter(FormattingInfo fi, int precision) {
      super(fi, precision);
    }

    String getFullyQualifiedName(LoggingEvent event) {
      return event.getLoggerName();
    }
  }
}
