/*
 * Loads the UI text bundle for one locale, limited to .properties files, and copies every key into
 * a map, including keys inherited from parent locale bundles. Views can read the map whole or one
 * key at a time, and get returns null for an unknown key.
 */
package com.pelvonia.asteria.mc2.resource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * <p>生成するViewのリソースを所持するクラスです。</p>
 * 
 */
public class UiResource {
	private static final String RESOURCE_FILE_NAME = "com.pelvonia.asteria.mc2.resource.UI";

	private static ResourceBundle _bundle;

	private Map<String, String> _resources = new HashMap<String, String>();

	public UiResource(Locale locale) {
		ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);
		_bundle = ResourceBundle.getBundle(RESOURCE_FILE_NAME, locale, control);

		for (String key : _bundle.keySet()) {
			_resources.put(key, _bundle.getString(key));
		}
	}

	public Map<String, String> getResource() {
		return _resources;
	}

	public String get(String key) {
		return _resources.get(key);
	}
}
