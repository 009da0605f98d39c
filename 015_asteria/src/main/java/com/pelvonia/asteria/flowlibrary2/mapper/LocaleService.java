/*
 * Maps the names of the standard java.util.Locale constants, in upper case, to those locales in a
 * static table filled once when the class loads. The table also holds a "(DEFAULT)" entry with the
 * JVM default locale as it was at that moment. Lookups ignore letter case and fall back to that
 * default for a null or unknown key. The two-argument form can further replace a Japanese-language
 * result with the ja_JP_JP locale.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Locale サービス
 *
 */
public class LocaleService {
    /** ロケールHashMap */
    private static Map<String, Locale> _map = new HashMap<String, Locale>();

    static {
        // 言語
        _map.put("ENGLISH", Locale.ENGLISH);
        _map.put("FRENCH", Locale.FRENCH);
        _map.put("GERMAN", Locale.GERMAN);
        _map.put("ITALIAN", Locale.ITALIAN);
        _map.put("JAPANESE", Locale.JAPANESE);
        _map.put("KOREAN", Locale.KOREAN);
        _map.put("CHINESE", Locale.CHINESE);
        _map.put("SIMPLIFIED_CHINESE", Locale.SIMPLIFIED_CHINESE);
        _map.put("TRADITIONAL_CHINESE", Locale.TRADITIONAL_CHINESE);
        // 国
        _map.put("FRANCE", Locale.FRANCE);
        _map.put("GERMANY", Locale.GERMANY);
        _map.put("ITALY", Locale.ITALY);
        _map.put("JAPAN", Locale.JAPAN);
        _map.put("KOREA", Locale.KOREA);
        _map.put("CHINA", Locale.CHINA);
        _map.put("PRC", Locale.PRC);
        _map.put("TAIWAN", Locale.TAIWAN);
        _map.put("UK", Locale.UK);
        _map.put("US", Locale.US);
        _map.put("CANADA", Locale.CANADA);
        _map.put("CANADA_FRENCH", Locale.CANADA_FRENCH);
        // デフォルト
        _map.put("(DEFAULT)", Locale.getDefault());
    }

    /**
     * インスタンス化防止.
     */
    private LocaleService() {
    }

    /**
     * ロケールを取得します.
     * @param key キー
     * @return ロケール
     */
    public static synchronized Locale getLocale(String key) {
        if (key == null) {
            return _map.get("(DEFAULT)");
        }
        // The key is upper-cased before lookup, so "japan" and "Japan" both find Locale.JAPAN,
        // while a name not in the table, such as "SPAIN", gets the default locale.
        Locale l = _map.get(key.toUpperCase());
        return (l == null ? _map.get("(DEFAULT)") : l);
    }

    /**
     * ロケールを取得します.
     * @param key キー
     * @param useJapaneseCalendar 和暦を使用するかどうか
     * @return ロケール
     */
    public static Locale getLocale(String key, boolean useJapaneseCalendar) {
        Locale l = getLocale(key);
        // Any locale whose language is Japanese qualifies, such as JAPANESE ("ja") or JAPAN
        // ("ja_JP"); ja_JP_JP is the variant that makes java.util.Calendar use the Japanese
        // imperial calendar.
        if (l.getLanguage().equals(Locale.of("ja").getLanguage()) && useJapaneseCalendar)
            return Locale.of("ja", "JP", "JP");
        return l;
    }

}
