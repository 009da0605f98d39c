/*
 * Resolves a locale name to a java.util.Locale through a static table filled once at class load,
 * keyed by upper-case constant names such as "JAPAN" or "SIMPLIFIED_CHINESE". The "(DEFAULT)"
 * entry holds whatever Locale.getDefault() returned at class load, and getLocale falls back to it
 * for a null or unknown key.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleService
{
	private static Map _map;

	static
	{
		_map = new HashMap();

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

		//  デフォルト
		_map.put("(DEFAULT)", Locale.getDefault());
	}

	private LocaleService()
	{
		super();
	}

	public synchronized static Locale getLocale(String key)
	{
		if (key == null)
		{
			return (Locale)_map.get("(DEFAULT)");
		}
		else
		{
			// Lookup is case-insensitive on the caller's side: "japan" becomes "JAPAN" and yields
			// Locale.JAPAN, while "xx" finds nothing and falls through to the default entry.
			Locale ret = (Locale)_map.get(key.toUpperCase());

			return (ret == null) ? (Locale)_map.get("(DEFAULT)") : ret;
		}
	}
}
