/*
 * Keeps a shared registry from lowercase encoding names to factory objects and hands out Converter
 * instances made by them. A factory registers itself when constructed. getInstance looks the name
 * up and, on a miss, first tries reflection on a class name built from the encoding, then
 * CommonConverterFactory, and returns null if neither gives a factory. Every static method is
 * synchronized on the class, which guards the shared map.
 */
package com.pelvonia.iconv;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ConverterFactory {
	/**
	 * Because registration happens here, a later factory with the same lowercase name replaces the
	 * earlier one in the map.
	 */
	protected ConverterFactory(String strEncoding) {
		_strEncoding = strEncoding;
		regist(strEncoding, this);
	}

	private static synchronized boolean regist(String strName,
											   ConverterFactory factory) {
		return (_mapFactory.put(strName.toLowerCase(), factory) == null);
	}

	public static synchronized Converter getInstance(String strName) {
		strName = strName.toLowerCase();
		ConverterFactory factory = _mapFactory.get(strName);
		if (factory == null) {
			factory = ConverterFactory.autoRegist(strName);
			if (factory == null)
				return null;
		}

		return factory.createInstance();
	}

	public static synchronized boolean isSupported(String strName) {
		strName = strName.toLowerCase();
		if (strName.equals("utf-16") ||
			strName.equals("utf-16le") ||
			strName.equals("utf-16be")) {
			return true;
		}

		if (_mapFactory.containsKey(strName))
			return true;
		return (ConverterFactory.autoRegist(strName) != null);
	}

	/**
	 * The base factory makes nothing, so getInstance returns null for any factory that does not
	 * override this.
	 */
	protected Converter createInstance() {
		return null;
	}

	/**
	 * Builds a class name from the encoding name, so "x-y-z" becomes
	 * com.pelvonia.iconv.XYZ_ConverterFactory.
	 */
	private static ConverterFactory autoRegist(String strName) {
		// Hyphens are removed starting from the right, so each index taken from strName still
		// points at the same character in the buffer.
		StringBuilder strBuff = new StringBuilder(strName.toUpperCase(Locale.ROOT));

		for (int i = strName.lastIndexOf('-'); i != -1;
			 i = strName.lastIndexOf('-', i - 1))
			strBuff.deleteCharAt(i);

		strBuff.insert(0, "com.pelvonia.iconv.");
		strBuff.append("_ConverterFactory");

		try {
			Class c = Class.forName(strBuff.substring(0));
			// This needs a public no-argument constructor. Any reflection failure, or an object
			// that is not a ConverterFactory, falls through to the CommonConverterFactory attempt.
			Object cf = c.getConstructor((Class[]) null).newInstance((Object[]) null);
			if (cf instanceof ConverterFactory)
				return (ConverterFactory)cf;
		}
		catch (ClassNotFoundException e) {
		}
		catch (NoSuchMethodException e) {
		}
		catch (IllegalAccessException e) {
		}
		catch (InvocationTargetException e) {
		}
		catch (InstantiationException e) {
		}

		try {
			// An IllegalArgumentException from this constructor turns into a null result.
			return new CommonConverterFactory(strName);
		}
		catch (IllegalArgumentException e) {}

		return null;
	}

	private static Map<String, ConverterFactory> _mapFactory = new TreeMap<String, ConverterFactory>();
	protected String _strEncoding;
}
