/*
 * Produces the current date and time for the mapper, as a function that takes no inputs. init
 * builds the output formatter once from the Format, Locale and TimeZone properties, so it must run
 * before execute for Format to take effect. When a formatter exists, execute returns the formatted
 * string; otherwise it returns the Date itself. With TruncateTime set, execute first cuts the time
 * back to midnight, using a second formatter created on first use and kept on the instance. Both
 * formatters come from createJapaneseDateFormat, whose nested subclass adds Japanese era output
 * for the pattern letters g and e.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.date;

import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.LocaleService;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.TimeZoneService;
import com.pelvonia.asteria.value.Value;

import java.text.FieldPosition;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 現在日時関数.
 * <p>
 * このクラスは現在日時を示す。
 * </p>
 */
public class NOW extends Function {
    /** 現在日時関数リソース名 */
    private static final String FUNCTION_NAME = "NOW";
    /** 日付文字列フォーマットのプロパティ文字列 */
    private static final String PROPERTY_FORMAT = "Format";
    /** タイムゾーンのプロパティ文字列 */
    private static final String PROPERTY_TIMEZONE = "TimeZone";
    /** ロケールのプロパティ文字列 */
    private static final String PROPERTY_LOCALE = "Locale";
    /** トランケート時間のプロパティ文字列 */
    private static final String PROPERTY_TRUNCATE_TIME = "TruncateTime";

    /**
     * 関数名を返します。
     * @return String 関数名
     * @see com.pelvonia.asteria.flowlibrary2.mapper.NodeMapperObject#getFunctionName()
     */
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    /** 文字列フォーマット情報 */
    private SimpleDateFormat _format = null;
    /**
     * Built on the first execute that has TruncateTime set, with the fixed pattern yyyy-MM-dd, and
     * reused by later calls on this instance.
     */
    private SimpleDateFormat _truncateFormat = null;

    /**
     * 初期化処理.
     * プロパティを設定します。<br>
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Function#internalInit()
     */
    protected void internalInit() {
        registProperty(PROPERTY_FORMAT, Value.TYPE_STRING, false);
        registProperty(PROPERTY_TIMEZONE, Value.TYPE_STRING, false);
        registProperty(PROPERTY_LOCALE, Value.TYPE_STRING, false);
        registProperty(PROPERTY_TRUNCATE_TIME, Value.TYPE_BOOLEAN, false);
    }

    /**
     * 初期化処理.
     * @param mapper MapperComponent
     * @param context ExecuteContext
     * @throws MapperException
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Function#init(MapperComponent, ExecuteContext)
     */
    public void init(MapperComponent mapper, ExecuteContext context) throws MapperException {
        super.init(mapper, context);
        // フォーマット
        String s = getPropertyString(PROPERTY_FORMAT);
        // A Format that is null, empty or "(datetime)" leaves _format null, which makes execute
        // output a Date value instead of a string.
        if (s != null && s.length() > 0 && !"(datetime)".equals(s)) {
            String l = getPropertyString(PROPERTY_LOCALE);
            String t = getPropertyString(PROPERTY_TIMEZONE);
            _format = createJapaneseDateFormat(s, l, t);
        }
    }

    /**
     * 入力パラメータの数で実行条件をチェックします。
     * @return boolean
     */
    public boolean checkInputCount() {
        // The function accepts only zero inputs; any connected input makes this check fail.
        return (getInputList().size() == 0);
    }

    /**
     * 日付の形成処理を実行します.
     * @param context スレッドごとに一意な ExecuteContext
     * @param in 日付情報
     * @param out 出力日付情報
     * @throws MapperException Mapper関連の例外
     * @see com.pelvonia.asteria.flowlibrary2.mapper.Function#execute(ExecuteContext, Value[], Value)
     */
    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
        Date d = new Date();
        boolean bTruncate = getPropertyBoolean(PROPERTY_TRUNCATE_TIME);
        // Truncation formats the moment as yyyy-MM-dd in the configured zone and parses it back,
        // which yields midnight at the start of that day in that zone.
        if (bTruncate) {
            if (_truncateFormat == null) {
                String l = getPropertyString(PROPERTY_LOCALE);
                String t = getPropertyString(PROPERTY_TIMEZONE);
                _truncateFormat = createJapaneseDateFormat("yyyy-MM-dd", l, t);
            }
            String str = _truncateFormat.format(d);
            try {
                d = _truncateFormat.parse(str);
            } catch (ParseException e) {
                // If parsing fails, the stack trace is printed and d keeps the untruncated current
                // time.
                e.printStackTrace();
            }
        }
        if (_format == null) {
            out.setValue(d);
        } else {
            out.setValue(_format.format(d));
        }
    }
    
    public static JapaneseDateFormat createJapaneseDateFormat(String format, String locale, String timezone) {
        // A null or unknown locale name falls back to the default locale through LocaleService.
        Locale l = LocaleService.getLocale(locale);
        TimeZone z = TimeZoneService.getTimeZone(timezone);
        JapaneseDateFormat f = new JapaneseDateFormat(format, l);
        String tzid = z.getID();
        // The zone ID "Japan", in any letter case, is replaced by "JST" before the ICU zone
        // lookup; other IDs are passed to ICU unchanged.
        if (tzid != null && tzid.equalsIgnoreCase("Japan")) tzid = "JST";
        f.setTimeZone(com.ibm.icu.util.TimeZone.getTimeZone(tzid));
        return f;
    }
    
    /**
     * ICU SimpleDateFormat subclass that gives the pattern letters g and e its own meaning. g
     * prints the Japanese era: in a Japanese locale, g gives a letter such as "R", gg gives "令",
     * and ggg or longer gives "令和". e prints the year within that era. Other locales get the
     * romanised symbols.
     */
    private static class JapaneseDateFormat extends SimpleDateFormat {
        private static final long serialVersionUID = -2666280508274890243L;
        
        /* 和暦のデータ、和暦開始の年、月、日のトリプル */
        protected static final int[] _JERA_DATA = {
            1868, 9, 8,
            1912, 7, 30,
            1926, 12, 25,
            1989, 1, 8,
            2019, 5, 1
        };
        /* 年号記号の配列 */
        protected static final String[] _JERA_SYMBOL = {
            "?", "??", "???",
            "M", "明", "明治",
            "T", "大", "大正",
            "S", "昭", "昭和", 
            "H", "平", "平成",
            "R", "令", "令和"
        };
        /**
         * Romanised counterpart of _JERA_SYMBOL with the same layout: three entries per era, where
         * era index 0 is the one before the first start date in the table.
         */
        protected static final String[] _JERA_SYMBOL_E = {
            "?", "??", "???",
            "M", "M", "Meiji",
            "T", "T", "Taisho",
            "S", "S", "Showa", 
            "H", "H", "Heisei",
            "R", "R", "Reiwa"
        };
        /* 元号 */
        protected static final String _JERA_FIRSTYEAR_SYMBOL = "元";
        /** 年号なし */
        public static final int JERA_UNKNOWN = 0; // 年号なし
        
        private Locale _locale;
        
        public JapaneseDateFormat(String pattern, Locale locale) {
            super(pattern, new DateFormatSymbols(locale));
            _locale = locale;
        }
        
        protected boolean isJapaneseLocale() {
            // Only exact matches count, so a locale with a variant, such as ja_JP_JP, gets the
            // romanised symbols.
            return _locale.equals(Locale.JAPAN) || _locale.equals(Locale.JAPANESE);
        }
        
        protected void subFormat(StringBuffer buf, char ch, int count, int beginOffset, FieldPosition pos, Calendar cal) {
            if (ch == 'g' || ch == 'e') {
                int year = cal.get(Calendar.YEAR);
                // MONTH is zero-based in ICU Calendar, hence the +1, so that months match the
                // 1-based era table.
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DATE);
                if (ch == 'g') {
                    int jera = getJapaneseEra(year, month, day);
                    switch(count) {
                    case 1:
                        // Each era takes three consecutive symbols, so era index 5 with ggg reads
                        // _JERA_SYMBOL[17], "令和".
                        buf.append(isJapaneseLocale() ? _JERA_SYMBOL[jera * 3 + 0] : _JERA_SYMBOL_E[jera * 3 + 0]);
                        break;
                    case 2:
                        buf.append(isJapaneseLocale() ? _JERA_SYMBOL[jera * 3 + 1] : _JERA_SYMBOL_E[jera * 3 + 1]);
                        break;
                    default:
                        buf.append(isJapaneseLocale() ? _JERA_SYMBOL[jera * 3 + 2] : _JERA_SYMBOL_E[jera * 3 + 2]);
                        break;
                    }
                } else {
                    int erayear = getJapaneseEraYear(year, month, day);
                    // With four or more e letters, year 1 of an era prints as 元 in a Japanese
                    // locale. Otherwise the count beyond three sets the minimum digits: eeee
                    // prints 31 for year 2019, month 4, day 30, and ee prints 01 for year 1.
                    if (erayear == 1 && count > 3 && isJapaneseLocale()) {
                        buf.append(_JERA_FIRSTYEAR_SYMBOL);
                    } else {
                        buf.append(zeroPaddingNumber(erayear, count > 3 ? count - 3 : count, Integer.MAX_VALUE));
                    }
                }
                return;
            }
            // Every other pattern letter keeps ICU's standard handling.
            super.subFormat(buf, ch, count, beginOffset, pos, cal);
        }
        
        /**
         * 西暦に対応する和暦年号を返す。
         * @param year 西暦年
         * @param month 月
         * @param day 日
         * @return 年号のID
         */
        protected static int getJapaneseEra(int year, int month, int day) {
            int i; // 年号のIDは残りを最大値または年号なしとするため使う　(length / 3 のループが終わったところで最大値になる)
            //終了前の年号までのループ
            for (i = 0; i < _JERA_DATA.length / 3; i++) {
                if (year < _JERA_DATA[i * 3 + 0] || // 和暦の開始年の前
                        ( year == _JERA_DATA[i * 3 + 0] && // 開始年が同じで
                          (month < _JERA_DATA[i * 3 + 1] // 月が出力月の前か
                           || ( month == _JERA_DATA[i * 3 + 1] // 開始月が同じで
                                && day < _JERA_DATA[i * 3 + 2]) ))) { // 日の前かどうかを判定
                    // Returns the first table index whose start is after the given date, which is
                    // the index of the era that contains it. For example, year 2019, month 4, day
                    // 30 stops at index 4 and gives era 4. Inputs before the first start return 0,
                    // which shows as the "?" symbols.
                    return i;
                }
            }
            // Inputs on or after the last start fall through with i equal to the number of
            // triples: year 2019, month 5, day 1 gives 5, the last triple in the symbol arrays.
            return i;
        }
        
        /**
         * 西暦に対応する和暦元号年を返す。
         * @param year 西暦年
         * @param month 月
         * @param day 日
         * @return 元号年
         */
        protected static int getJapaneseEraYear(int year, int month, int day) {
            int jera = getJapaneseEra(year, month, day);
            // Era 0 has no start year and reports year 0. Otherwise the era starts at triple
            // jera-1, so year 2019, month 4, day 30 gives 2019 - 1989 + 1 = 31, and year 2019,
            // month 5, day 1 gives 2019 - 2019 + 1 = 1.
            if (jera == JERA_UNKNOWN) return JERA_UNKNOWN;
            // 元号年は変換する日付の年から変換する日付の元号の開始年の差
            // 年の指定パターンで1年との比較をするので1始まり
            return year - _JERA_DATA[(jera - 1) * 3] + 1;
        }
    }
    
}
