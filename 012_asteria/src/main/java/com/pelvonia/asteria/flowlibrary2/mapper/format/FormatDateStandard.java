/*
 * Formats the single date input as text with a SimpleDateFormat built during init from the Format,
 * Locale, TimeZone and UseJapaneseCalendar properties. init must run before execute, because
 * execute goes through format, which uses the formatter init stores in _formatter. A null input
 * produces an empty string without calling the formatter.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.LocaleService;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.TimeZoneService;
import com.pelvonia.asteria.value.Value;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatDateStandard extends Function {
  private static final String FUNCTION_NAME = "FormatDateStd";

  private static final String PROPERTY_FORMAT = "Format";
  private static final String PROPERTY_TIMEZONE = "TimeZone";
  private static final String PROPERTY_LOCALE = "Locale";
  private static final String PROPERTY_USE_JAPANESE_CALENDAR = "UseJapaneseCalendar";

  /**
   * Set by init and read by format; each init call replaces it.
   */
  private DateFormat _formatter;

  public String getFunctionName() {
    return FUNCTION_NAME;
  }

  protected void internalInit() {
    registProperty(PROPERTY_FORMAT, Value.TYPE_STRING, true);
    registProperty(PROPERTY_TIMEZONE, Value.TYPE_STRING, true);
    registProperty(PROPERTY_LOCALE, Value.TYPE_STRING, true);
    registProperty(PROPERTY_USE_JAPANESE_CALENDAR, Value.TYPE_BOOLEAN, true, Value.create(Boolean.valueOf(false)));
  }

  /**
   * Exactly one input is required, matching execute reading only in[0].
   */
  public boolean checkInputCount() {
    return getInputList().size() == 1;
  }

  public static SimpleDateFormat createDateFormat(String format, String locale, String timezone,
      boolean useJapaneseCalendar) {
    // The Japanese calendar flag goes to LocaleService with the locale name; the time zone is set
    // on the formatter after construction, so output is rendered in that zone.
    Locale l = LocaleService.getLocale(locale, useJapaneseCalendar);
    TimeZone z = TimeZoneService.getTimeZone(timezone);
    SimpleDateFormat f = new SimpleDateFormat(format, l);
    f.setTimeZone(z);
    return f;
  }

  @Override
  public void init(MapperComponent mapper, ExecuteContext context) throws MapperException {
    super.init(mapper, context);
    String s = getPropertyString(PROPERTY_FORMAT);
    // An empty or missing Format is refused with error 2102 before any formatter is built.
    if (s == null || s.length() == 0)
      throw new MapperException(2102, PROPERTY_FORMAT, s);
    String l = getPropertyString(PROPERTY_LOCALE);
    String t = getPropertyString(PROPERTY_TIMEZONE);
    boolean useJapaneseCalendar = getPropertyBoolean(PROPERTY_USE_JAPANESE_CALENDAR);
    _formatter = createDateFormat(s, l, t, useJapaneseCalendar);
  }

  public String format(Date v) throws MapperException {
    return _formatter.format(v);
  }

  public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
    if (in[0].isNull())
      out.setValue("");
    else {
      Date v = in[0].dateValue();
      out.setValue(format(v));
    }
  }
}
