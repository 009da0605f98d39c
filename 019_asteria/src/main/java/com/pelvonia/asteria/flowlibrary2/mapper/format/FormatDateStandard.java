/*
 * Formats a single date input as a string, using a pattern, locale and time zone read from
 * properties. internalInit registers the properties. init checks that Format is present, then
 * builds one Formatter that execute reuses on every call, so init must run before execute.
 * Formatter holds either a SimpleDateFormat or a DateTimeFormatter, chosen by the Formatter
 * property, and sends each Date to whichever one it holds. A null input gives an empty string
 * instead of a formatted value.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.LocaleService;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.TimeZoneService;
import com.pelvonia.asteria.value.Value;

import java.text.SimpleDateFormat;
import java.time.chrono.JapaneseChronology;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日付フォーマットを整形するファンクション
 *
 */
public class FormatDateStandard extends Function {
	/** ファンクション名 */
	private static final String FUNCTION_NAME = "FormatDateStd";
	/** プロパティ名：フォーマット */
	private static final String PROPERTY_FORMAT = "Format";
	/** プロパティ名：タイムゾーン */
	private static final String PROPERTY_TIMEZONE = "TimeZone";
	/** プロパティ名：ロケール */
	private static final String PROPERTY_LOCALE = "Locale";
	/** プロパティ名：日本固有の元号クラスを使用するかどうか */
	private static final String PROPERTY_USE_JAPANESE_CALENDAR = "UseJapaneseCalendar";
	/** プロパティ名：日付型インスタンスのフォーマッター種類 */
	private static final String PROPERTY_FORMATTER = "Formatter";
	/** 日付フォーマッターの種類　[SimpleDateFormat] */
	private static final String FORMATTER_SIMPLEDATE = "SimpleDateFormat";

	/** フォーマッタのインスタンス */
	private Formatter _formatter;

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit() {
		registProperty(PROPERTY_FORMAT, Value.TYPE_STRING, true);
		registProperty(PROPERTY_TIMEZONE, Value.TYPE_STRING, true);
		registProperty(PROPERTY_LOCALE, Value.TYPE_STRING, true);
		registProperty(PROPERTY_USE_JAPANESE_CALENDAR, Value.TYPE_BOOLEAN, true
				, Value.create(false));
		// Only an exact match with this name selects SimpleDateFormat in Formatter; any other
		// Formatter value selects DateTimeFormatter.
		registProperty(PROPERTY_FORMATTER, Value.TYPE_STRING, true
				, Value.create(FORMATTER_SIMPLEDATE));
	}

	@Override
	public boolean checkInputCount() {
		// Exactly one input is accepted: the date to format.
		return getInputList().size() == 1;
	}

	/**
	 * フォーマットクラスを生成
	 *
	 * @param format フォーマット文字列
	 * @param locale フォーマットに使用するロケール
	 * @param timezone フォーマットに使用するタイムゾーン
	 * @param useJapaneseCalendar 日本固有の元号クラスを使用するかどうか
	 * @return フォーマットクラス
	 * @throws IllegalArgumentException フォーマット文字列が不正の場合
	 */
	public static SimpleDateFormat createDateFormat(String format, String locale, String timezone, boolean useJapaneseCalendar) {
		// For SimpleDateFormat, the Japanese calendar flag can only take effect through the chosen
		// locale, because no chronology is set here.
		Locale l = LocaleService.getLocale(locale, useJapaneseCalendar);
		TimeZone z = TimeZoneService.getTimeZone(timezone);

		SimpleDateFormat f = new SimpleDateFormat(format, l);
		// Without an explicit zone, the Date's instant would be rendered in the formatter's
		// default zone rather than the configured one.
		f.setTimeZone(z);

		return f;
	}

	/**
	 * 日付フォーマッタを生成
	 *
	 * @param format フォーマット文字列
	 * @param locale フォーマットに使用するロケール
	 * @param timezone フォーマットに使用するタイムゾーン
	 * @param useJapaneseCalendar 日本固有の元号クラスを使用するかどうか
	 * @return DateTimeFormatterインスタンス
	 * @throws IllegalArgumentException フォーマット文字列が不正の場合
	 */
	public static DateTimeFormatter createDateTimeFormatter(String format, String locale, String timezone, boolean useJapaneseCalendar) {
		Locale l = LocaleService.getLocale(locale, useJapaneseCalendar);
		TimeZone z = TimeZoneService.getTimeZone(timezone);

		// An invalid pattern throws IllegalArgumentException here, so a bad Format surfaces while
		// init builds the Formatter rather than during execute.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format, l);
		// A zone is required because Formatter.format passes an Instant, and fields such as year
		// or hour cannot be resolved from an Instant without one.
		formatter = formatter.withZone(z.toZoneId());

		// The Japanese chronology makes era and year fields follow Japanese eras rather than the
		// ISO calendar.
		if(useJapaneseCalendar){
			// 日本固有の元号クラスを使用
			formatter = formatter.withChronology(JapaneseChronology.INSTANCE);
		}

		return formatter;
	}

	@Override
	public void init(MapperComponent mapper, ExecuteContext context) throws MapperException {
		super.init(mapper, context);

		String s = getPropertyString(PROPERTY_FORMAT);
		// Both null and empty patterns are rejected with code 2102 before any formatter is built.
		if(s == null || s.length() == 0){
			throw new MapperException(2102, PROPERTY_FORMAT, s);
		}

		String l = getPropertyString(PROPERTY_LOCALE);
        String t = getPropertyString(PROPERTY_TIMEZONE);
        boolean useJapaneseCalendar = getPropertyBoolean(PROPERTY_USE_JAPANESE_CALENDAR);
        String f = getPropertyString(PROPERTY_FORMATTER);

        // The formatter is built once per init and then shared by every execute call.
        _formatter = new Formatter(f, s, l, t, useJapaneseCalendar);
	}

	/**
	 * 日時をフォーマットする
	 *
	 * @param v フォーマットする日付
	 * @return フォーマット済の日時文字列
	 * @throws MapperException
	 */
	public String format(Date v) throws MapperException {
	    return _formatter.format(v);
	}

	@Override
	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {

		// A null input yields an empty string instead of an error.
		if(in[0].isNull()){
			out.setValue("");
			return;
		}

		Date v = in[0].dateValue();
		out.setValue(format(v));
	}

	/**
	 * フォーマッター種類毎のラッパークラス
	 */
	private static class Formatter{
	    /** 日付フォーマットインスタンス */
	    private SimpleDateFormat _simpleDateFormat;
	    /** DateTimeフォーマットインスタンス */
	    private DateTimeFormatter _dateTimeFormat;

	    private Formatter(String type, String format, String locale, String timezone, boolean useJapaneseCalendar){
	        _simpleDateFormat = null;
	        _dateTimeFormat = null;

	        // The type decides which of the two fields is set; the other stays null, and format
	        // relies on that to dispatch.
	        if(type.equals(FORMATTER_SIMPLEDATE)){
	            _simpleDateFormat = createDateFormat(format, locale, timezone, useJapaneseCalendar);
	        }else{
	            _dateTimeFormat = createDateTimeFormatter(format, locale, timezone, useJapaneseCalendar);
	        }
	    }


	    private String format(Date date){
	        if(_simpleDateFormat != null){
	            return _simpleDateFormat.format(date);
	        }

	        // The Date is converted to an Instant because DateTimeFormatter cannot format a Date;
	        // the zone set in createDateTimeFormatter applies.
	        return _dateTimeFormat.format(date.toInstant());
	    }
	}
}
