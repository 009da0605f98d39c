/*
 * Caches one UiResource per language code and builds it on first request. Later locales with the
 * same language, such as en_GB after en_US, get the resource built for the first one.
 */
package com.pelvonia.asteria.mc2.servlet;

import com.pelvonia.asteria.mc2.resource.UiResource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UiResourceManager {

	private static final UiResourceManager _instance = new UiResourceManager();

	private Map<String, UiResource> _uiResources = new HashMap<String, UiResource>();

	private UiResourceManager() {
	}


	public static UiResourceManager getInstance() {
		return _instance;
	}


	public Map<String, String> getResource(Locale locale) {
		String lang = locale.getLanguage();
		// The key is only the language, so the country and variant of the locale play no part in
		// the lookup.
		if (!_uiResources.containsKey(lang)) {
			UiResource uiResource = new UiResource(locale);
			_uiResources.put(lang, uiResource);
			return uiResource.getResource();
		}
		return _uiResources.get(lang).getResource();
	}
}
