/*
 * Formats a date input as a string using the pattern, locale and time zone from the Format, Locale
 * and TimeZone properties, and adds Japanese era output for the pattern letters g and e. init
 * validates the pattern and builds one JapaneseDateFormat, kept in _japaneseFormat, which execute
 * then reuses on every call through format, so init must run first. The nested formatter finds the
 * era from a table of era start dates and hands every other pattern letter to the ICU
 * SimpleDateFormat it extends.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.format;

import com.ibm.icu.text.SimpleDateFormat;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.LocaleService;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.TimeZoneService;
import com.pelvonia.asteria.value.Value;

import java.text.FieldPosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class converts DateTime value to date string format based on given
 * format, locale and time zone.
 * 
 * Date --> String
*/
public class FORMATDATE extends Function {
    private static final String FUNCTION_NAME = "FORMATDATE";

    private static final String PROPERTY_TIMEZONE = "TimeZone";
    private static final String PROPERTY_LOCALE = "Locale";
    private static final String PROPERTY_FORMAT = "Format";

    /**
     * Built once in init and shared by all later execute calls on this instance.
     */
    private JapaneseDateFormat _japaneseFormat;

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    protected void internalInit() {
        registProperty(PROPERTY_TIMEZONE, Value.TYPE_STRING, true);
        registProperty(PROPERTY_LOCALE, Value.TYPE_STRING, true);
        registProperty(PROPERTY_FORMAT, Value.TYPE_STRING, true);
    }

    public boolean checkInputCount() {
        return getInputList().size() == 1;
    }

    /**
     * Create new JapaneseDateFormat by specified java style format, locale
     * and time zone.
     * 
     * @param format
     *            Java style format.
     * @param locale
     *            Locale of format.
     * @param timezone
     *            Time zone of format.
     * @return Created JapaneseDateFormat instance.
     */
    public static JapaneseDateFormat createJapaneseDateFormat(String format,
            String locale, String timezone) {
        Locale javaLocale = LocaleService.getLocale(locale);
        TimeZone timeZone = TimeZoneService.getTimeZone(timezone);

        JapaneseDateFormat formatter = new JapaneseDateFormat(format,
                javaLocale);
        String tzid = timeZone.getID();
        // A zone whose ID equals Japan, ignoring case, is looked up in ICU as JST instead; any
        // other ID is passed through unchanged.
        if (tzid != null && tzid.equalsIgnoreCase("Japan")) {
            tzid = "JST";
        }
        formatter.setTimeZone(com.ibm.icu.util.TimeZone.getTimeZone(tzid));
        return formatter;
    }

    @Override
    public void init(MapperComponent mapper, ExecuteContext context)
            throws MapperException {
        super.init(mapper, context);

        String format = getPropertyString(PROPERTY_FORMAT);
        // A null or empty pattern fails at init with error 2102, naming the property and its
        // value, so execute never runs without a formatter.
        if (format == null || format.length() == 0) {
            throw new MapperException(2102,
                    PROPERTY_FORMAT, format);
        }

        String locale = getPropertyString(PROPERTY_LOCALE);
        String timezone = getPropertyString(PROPERTY_TIMEZONE);
        _japaneseFormat = createJapaneseDateFormat(format, locale, timezone);
    }

    /**
     * Formats a date as a date/time string by using pattern specified by
     * PROPERTY_FORMAT.  Predefined JERA symbol when pattern use "g" and year
     * of JERA when pattern use "e" are valid within this class.
     * (Executable)
     * 
     * @param date
     *            Date value for formatting.
     * @return Formatted value.
     * @throws MapperException
     */
    public String format(Date date) throws MapperException {
        return _japaneseFormat.format(date);
    }

    public void execute(ExecuteContext context, Value[] in, Value out)
            throws MapperException {
        // A null input yields an empty string rather than a formatted date.
        if (in[0].isNull()) {
            out.setValue("");
        } else {
            Date date = in[0].dateValue();
            out.setValue(format(date));
        }
    }

    /**
     * Extension of SimpleDateFormat for Japanese year of JERA format.
     * Supported JERA symbols are Japanese or simple Roman alphabet.
     * 
     */
    private static class JapaneseDateFormat extends SimpleDateFormat {
        // JERA data alignment is 3.
        protected static final int[] _JERA_DATA = { 1868, 9, 8, 1912, 7, 30,
                1926, 12, 25, 1989, 1, 8, 2019, 5, 1 };

        /**
         * Holds three labels per era (short, medium and long), indexed as era*3 plus 0, 1 or 2;
         * the first triple serves era 0, for dates before the first table entry. These labels are
         * used under a Japanese locale, and _JERA_SYMBOL_E supplies the alphabetic labels for
         * other locales; for a Showa date, gg picks index 10, giving 昭 or S.
         */
        protected static final String[] _JERA_SYMBOL = { "?", "??", "???", "M",
                "明", "明治", "T", "大", "大正", "S", "昭", "昭和", "H", "平",
                "平成", "R", "令", "令和" };
        protected static final String[] _JERA_SYMBOL_E = { "?", "??", "???",
                "M", "M", "Meiji", "T", "T", "Taisho", "S", "S", "Showa", "H",
                "H", "Heisei", "R", "R", "Reiwa" };

        /**
         * Printed in place of the digit for year 1 of an era, but only for four or more e letters
         * under a Japanese locale.
         */
        protected static final String _JERA_FIRSTYEAR_SYMBOL = "元";

        // JERA type
        public static final int JERA_UNKNOWN = 0;
        public static final int JERA_MEIJI = 1;
        public static final int JERA_TAISHO = 2;
        public static final int JERA_SHOWA = 3;
        public static final int JERA_HEISEI = 4;
        public static final int JERA_REIWA = 5;

        private Locale _locale;

        public JapaneseDateFormat(String pattern) {
            this(pattern, Locale.getDefault());
        }

        public JapaneseDateFormat(String pattern, Locale locale) {
            super(pattern, new com.ibm.icu.text.DateFormatSymbols(locale));
            _locale = locale;
        }

        /**
         * Matches only the exact ja_JP or ja locales; a ja_JP locale carrying a variant counts as
         * non-Japanese and gets the alphabetic era labels.
         */
        protected boolean isJapaneseLocale() {
            return (_locale.equals(Locale.JAPAN) || _locale
                    .equals(Locale.JAPANESE));
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.ibm.icu.text.SimpleDateFormat#subFormat(java.lang.StringBuffer,
         *      char, int, int, java.text.FieldPosition,
         *      com.ibm.icu.util.Calendar)
         */
        @Override
        protected void subFormat(StringBuffer buf, char ch, int count,
                int beginOffset, FieldPosition pos, com.ibm.icu.util.Calendar cal) {
            // Both custom letters read the calendar's year, month and day, with MONTH shifted by
            // one because ICU counts months from zero.
            if (ch == 'g' || ch == 'e') {
                int year = cal.get(com.ibm.icu.util.Calendar.YEAR);
                int month = cal.get(com.ibm.icu.util.Calendar.MONTH) + 1; // Jan=1
                int day = cal.get(com.ibm.icu.util.Calendar.DAY_OF_MONTH);

                if (ch == 'g') {
                    // output gengo
                    int jera = getJapaneseEra(year, month, day);
                    // One g gives the short label, two give the medium label, and three or more
                    // give the long label; for a Heisei date under Locale.US, g, gg and ggg give
                    // H, H and Heisei.
                    switch (count) {
                    case 1:
                        // output SHORT format
                        buf.append(isJapaneseLocale() ? _JERA_SYMBOL[jera * 3 + 0]
                                : _JERA_SYMBOL_E[jera * 3 + 0]); // JERA
                        break;
                    case 2:
                        // output MEDIUM format
                        buf.append(isJapaneseLocale() ? _JERA_SYMBOL[jera * 3 + 1]
                                : _JERA_SYMBOL_E[jera * 3 + 1]); // MLERA
                        break;
                    default:
                        // output LONG format
                        buf.append(isJapaneseLocale() ? _JERA_SYMBOL[jera * 3 + 2]
                                : _JERA_SYMBOL_E[jera * 3 + 2]); // LONGJERA
                        break;
                    }
                } else {
                    // output nenngou
                    int erayear = getJapaneseEraYear(year, month, day);
                    // The minimum digit count is the letter count, less three when there are more
                    // than three letters: for era year 5, ee and eeeee both give 05 and eeee gives
                    // 5; for year 1, eeee under a Japanese locale gives 元 instead.
                    if ((erayear == 1) && (count > 3) && isJapaneseLocale()) {
                        buf.append(_JERA_FIRSTYEAR_SYMBOL);
                    } else {
                        buf.append(zeroPaddingNumber(erayear, (count > 3) ? count - 3
                                : count, Integer.MAX_VALUE));
                    }
                }
            } else {
                // All other pattern letters use the inherited ICU formatting unchanged.
                super.subFormat(buf, ch, count, beginOffset, pos, cal);
            }
        }

        /**
         * 元号の取得
         * 
         * @param y
         * @param m
         * @param d
         * @return 0:不明年,1:明,2:大,3:昭,4:平,5:令
         */
        protected static int getJapaneseEra(int y, int m, int d) {
            int i;
            // Walks the start-date triples in order and stops at the first start later than the
            // given date, so the result is the number of eras already begun. For 1989-01-07 it
            // passes the 1868, 1912 and 1926 starts and stops at 1989-01-08, returning 3; for
            // 2019-05-01 no start is later, so the loop runs out and returns 5; dates before the
            // first start return 0.
            for (i = 0; i < _JERA_DATA.length / 3; i++) {
                if (y < _JERA_DATA[i * 3 + 0]
                        || (y == _JERA_DATA[i * 3 + 0] && (m < _JERA_DATA[i * 3 + 1] || (m == _JERA_DATA[i * 3 + 1] && d < _JERA_DATA[i * 3 + 2])))) {
                    break;
                }
            }
            return i; // 0:不明年,1:明,2:大,3:昭,4:平,5:令
        }

        protected static int getJapaneseEraYear(int y, int m, int d) {
            int jera;
            jera = getJapaneseEra(y, m, d);

            // Dates before the first era get year 0.
            if (jera == 0) {
                // 不明年
                return 0;
            } else {
                // The era's start year counts as year 1, whatever its month: for 1989-01-07 the
                // era is 3, index (3-1)*3 points at 1926, and 1989-1926+1 gives 64.
                return y - _JERA_DATA[(jera - 1) * 3] + 1;
            }
        }
    }
}
