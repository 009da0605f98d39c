/*
 * Maps upper-case names to `java.util.Locale` constants in a static table filled once at class
 * load. `getLocale` looks a name up without regard to case, and falls back to the default locale
 * captured at load time when the name is null or unknown. The two-argument form turns a
 * Japanese-language result into the `ja_JP_JP` locale when its flag is set; Java uses that locale
 * to select the Japanese imperial calendar.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * ロケールに関するサービスを提供する
 *
 */
public class LocaleService {

	/**
	 * Key is the upper-case name, value is the `Locale`; the static block is the only writer, and
	 * lookups go through the synchronized `getLocale`.
	 */
	private static Map _map = new HashMap();

	static {
		_map.put("ENGLISH"             , Locale.ENGLISH);
		_map.put("FRENCH"              , Locale.FRENCH);
		_map.put("GERMAN"              , Locale.GERMAN);
		_map.put("ITALIAN"             , Locale.ITALIAN);
		_map.put("JAPANESE"            , Locale.JAPANESE);
		_map.put("KOREAN"              , Locale.KOREAN);
		_map.put("CHINESE"             , Locale.CHINESE);
		_map.put("SIMPLIFIED_CHINESE"  , Locale.SIMPLIFIED_CHINESE);
		_map.put("TRADITIONAL_CHINESE" , Locale.TRADITIONAL_CHINESE);
		_map.put("FRANCE"              , Locale.FRANCE);
		_map.put("GERMANY"             , Locale.GERMANY);
		_map.put("ITALY"               , Locale.ITALY);
		_map.put("JAPAN"               , Locale.JAPAN);
		_map.put("KOREA"               , Locale.KOREA);
		_map.put("CHINA"               , Locale.CHINA);
		_map.put("PRC"                 , Locale.PRC);
		_map.put("TAIWAN"              , Locale.TAIWAN);
		_map.put("UK"                  , Locale.UK);
		_map.put("US"                  , Locale.US);
		_map.put("CANADA"              , Locale.CANADA);
		_map.put("CANADA_FRENCH"       , Locale.CANADA_FRENCH);
		// Captured once at class load, so later changes to the JVM default locale are not seen
		// here; it also serves as the fallback for every failed lookup.
		_map.put("(DEFAULT)"           , Locale.getDefault());
	}


	/**
	 * No instances; all access is through the static methods.
	 */
	private LocaleService() {
	}

	/**
	 * ロケールを取得する。
	 * @param	localeName	ロケール名
	 */
	public static synchronized Locale getLocale(String localeName) {
		// Checked first because the `toUpperCase` call below would throw on null.
		if( localeName == null )
			return (Locale)_map.get("(DEFAULT)");
		// Upper-casing makes lookup case-insensitive, e.g. "japan" becomes "JAPAN" and yields
		// `Locale.JAPAN`; a miss returns null and falls through to the default.
		Locale locale = (Locale)_map.get(localeName.toUpperCase());
		if( locale == null )
			return (Locale)_map.get("(DEFAULT)");
		else
			return locale;
	}

	/**
	 * ロケールを取得する。
	 * @param	localeName	ロケール名
	 * @param	bJapaneseCalendar ロケールが日本の場合 和暦/西暦形式を選択
	 */
	public static Locale getLocale(String localeName, boolean bJapaneseCalendar) {
		// The one-argument form never returns null here, because unknown names fall back. For
		// example, ("Japan", true) has language "ja" and becomes `ja_JP_JP`, while ("US", true)
		// returns `en_US` unchanged.
		Locale locale = getLocale(localeName);
		// 和暦/西暦形式の場合
		if((locale.getLanguage().equals(new Locale("ja").
			getLanguage())) && (bJapaneseCalendar)){
			return new Locale("ja","JP","JP");
		}else{
			return locale;
		}
	}

}
