package com.pelvonia.asteria.flowbuilder2.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Utility class to instantiate class.<br>
 *
 *
 */
public class ClassUtil
{

	/**
	 * Returns a instance of class
	 *
	 * @param classname
	 *            class name
	 * @return instance
	 */
	public static Object newInstance(String classname)
	{
		// Uses the no-argument constructor. Failed lookup or access gives null. An exception
		// thrown by the constructor itself is not turned into null here.
		try
		{
			Class clazz = Class.forName(classname);
			return clazz.newInstance();
		}
		catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Returns a instance of class, or null if it is not an instance of clazz
	 * @param classname
	 * @param clazz
	 * @return
	 */
	public static Object newInstance(String classname, Class clazz)
	{
		Object ret = newInstance(classname);
		// Null covers both failed creation and a result that is not a clazz instance, so callers
		// cannot tell the two apart.
		if (ret != null && clazz.isInstance(ret) == false) ret = null;
		return ret;
	}

	/**
	 * Common method of ClassUtil.newInstance()
	 * @param classname
	 * @param paramTypes
	 * @param params
	 * @return
	 */
	public static Object newInstance(String classname, Class[] paramTypes, Object[] params)
	{
		Object ret = null;
		try
		{
			Class clazz = Class.forName(classname);
			// Only a public constructor whose declared parameter types equal paramTypes exactly is
			// found.
			Constructor c = clazz.getConstructor(paramTypes);
			ret = c.newInstance(params);
		}
		catch (NoSuchMethodException | InstantiationException | IllegalAccessException
				| ClassNotFoundException | InvocationTargetException e)
		{
			ret = null;
		}
		return ret;
	}

	/**
	 * Common method of ClassUtil.newInstance()
	 * @param classname
	 * @param paramTypes
	 * @param params
	 * @param clazz
	 * @return
	 */
	public static Object newInstance(String classname, Class[] paramTypes, Object[] params, Class clazz)
	{
		Object ret = newInstance(classname, paramTypes, params);
		if (ret != null && clazz.isInstance(ret) == false) ret = null;
		return ret;
	}

	/**
	 * Get an instance of specified class through a constructor whose parameter is String type with 1 argument.
	 * @param classname
	 * @param arg
	 * @return
	 */
	public static Object newInstance(String classname, String arg)
	{
		// The constructor is chosen by the declared String type, not by arg, so a null arg still
		// selects the String constructor.
		Class[] paramTypes = new Class[]
		{
			String.class
		};
		Object[] params = new Object[]
		{
			arg
		};
		return newInstance(classname, paramTypes, params);
	}

	/**
	 * Get an instance of specified class through a constructor whose parameter is String type with 1 argument.
	 * @param classname
	 * @param arg
	 * @param clazz
	 * @return
	 */
	public static Object newInstance(String classname, String arg, Class clazz)
	{
		Class[] paramTypes = new Class[]
		{
			String.class
		};
		Object[] params = new Object[]
		{
			arg
		};
		return newInstance(classname, paramTypes, params, clazz);
	}

}
