/*
 * Maps numeric library ids to ExcelUtil implementation classes and hands out one lazily created
 * instance per thread for each id. An unknown id falls back to the POI entry. A null result means
 * no class was registered, construction failed, or the instance reported itself unavailable.
 */
package com.pelvonia.asteria.excel;

import java.util.HashMap;
import java.util.Map;

public class ExcelUtilProvider
{
	public static final int POI = 3;

	private Class<?> _class;
	/**
	 * Each thread gets its own instance, which starts as null until getInstance creates it.
	 */
	private ThreadLocal<ExcelUtil> _instance = new ThreadLocal<ExcelUtil>()
	{
		protected synchronized ExcelUtil initialValue()
		{
			return null;
		}
	};

	private static final Map<Integer,ExcelUtilProvider> _utilMap = new HashMap<Integer,ExcelUtilProvider>();

	static
	{
		registerExcelUtil(POI, "ExcelUtilPOI");
	}

	private static void registerExcelUtil(int id, String className)
	{
		try
		{
			// The class name is resolved within this class's own package. If loading fails, no
			// entry is stored, so getInstance falls back to POI or returns null.
			ExcelUtilProvider provider = new ExcelUtilProvider(className);
			_utilMap.put(id, provider);
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoClassDefFoundError e) { }
	}

	private ExcelUtilProvider(String className)
		throws ClassNotFoundException
	{
		String packageName = ExcelUtilProvider.class.getPackage().getName();

        _class = Class.forName(packageName + "." + className);
	}

	public static ExcelUtil getInstance(int id)
	{
		ExcelUtilProvider provider = _utilMap.get(id);
		if (provider == null)
			provider = _utilMap.get(POI);

		ExcelUtil instance = null;
		if (provider != null)
		{
			instance = provider._instance.get();
			if (instance == null)
			{
				try
				{
					// The class must have an accessible no-argument constructor; on failure the
					// stack trace is printed and instance stays null.
					instance = (ExcelUtil)provider._class.getDeclaredConstructor().newInstance();
					provider._instance.set(instance);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// An unavailable instance is still cached for this thread, so later calls reuse it and
		// also return null.
		if (instance != null && !instance.isAvailable())
			instance = null;

		return instance;
	}
}
