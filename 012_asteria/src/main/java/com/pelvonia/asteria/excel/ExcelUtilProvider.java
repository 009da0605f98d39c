/*
 * Registry of spreadsheet backends keyed by integer id, with each class looked up by simple name
 * in this package when the provider class loads. getInstance resolves an id, falling back to the
 * POI entry for an unregistered id, and lazily creates one backend per thread per provider with
 * the no-argument constructor. It returns null when no provider loaded, creation failed, or the
 * backend reports itself unavailable.
 */
package com.pelvonia.asteria.excel;

import java.util.HashMap;
import java.util.Map;

public class ExcelUtilProvider {

	private static final Map<Integer, ExcelUtilProvider> _utilMap = new HashMap<Integer, ExcelUtilProvider>();

	public static final int POI = 3;

	private Class<?> _class;

	/**
	 * Per-thread cache, so each thread gets its own backend; an instance that reports itself
	 * unavailable stays cached and is rejected again on every call.
	 */
	private ThreadLocal<ExcelUtil> _instance = new ThreadLocal<ExcelUtil>() {
		@Override
		protected synchronized ExcelUtil initialValue() {
			return null;
		}
	};

	static {
		registerExcelUtil(POI, "ExcelUtilPOI");
	}

	/**
	 * A class that fails to load leaves the id out of the map: ClassNotFoundException is printed,
	 * while NoClassDefFoundError is dropped without output.
	 */
	private static void registerExcelUtil(int id, String className) {
		try {
			ExcelUtilProvider provider = new ExcelUtilProvider(className);
			_utilMap.put(id, provider);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoClassDefFoundError e) {
		}
	}

	private ExcelUtilProvider(String className) throws ClassNotFoundException {
		String packageName = ExcelUtilProvider.class.getPackage().getName();
		_class = Class.forName(packageName + "." + className);
	}

	public static ExcelUtil getInstance(int id) {
		ExcelUtilProvider provider = _utilMap.get(id);
		if (provider == null) {
			provider = _utilMap.get(POI);
		}
		ExcelUtil instance = null;
		if ((provider != null) && ((instance = provider._instance.get()) == null)) {
			try {
				instance = (ExcelUtil) provider._class.newInstance();
				provider._instance.set(instance);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if ((instance != null) && !instance.isAvailable())
			instance = null;
		return instance;
	}

}
