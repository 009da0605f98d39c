package com.pelvonia.asteria.mc.webapi.connection.definition;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Every newInstance overload returns null instead of throwing for the reflective failures it
 * catches, so callers must check for null.
 */
public class ClassUtil
{
	/**
	 * パッケージ名からインスタンス作成
	 * @param classname  パッケージ含めたフルクラス名
	 * @return Object または null
	 */
	public static Object newInstance(String classname)
	{
		try {
			Class<?> clazz = Class.forName(classname);
            // Needs a no-argument constructor that is accessible here. One that exists but cannot
            // be accessed ends in IllegalAccessException and a null result.
            return clazz.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException
                | ClassNotFoundException | NoSuchMethodException
                | InvocationTargetException |SecurityException | IllegalArgumentException e) {
		}
		return null;
	}

	/**
	 * パッケージ名からインスタンス作成
	 * @param classname  パッケージ含めたフルクラス名
	 * @param clazz      基底クラス
	 * @return Object または null
	 */
	public static Object newInstance(String classname, Class<?> clazz)
	{
		Object ret = newInstance(classname);
		if(ret != null) {
			// A class that loads but is not assignable to the given base type is also reported as
			// null.
			if(!clazz.isInstance(ret)) {
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * パッケージ名からインスタンス作成
	 * @param classname       パッケージ含めたフルクラス名
	 * @param paramTypes      引数のクラス配列
	 * @param params          引数
	 * @return Object または null
	 */
	public static Object newInstance(String classname, Class<?>[] paramTypes, Object[] params)
	{
		try {
			Class<?> clazz = Class.forName(classname);
			// getConstructor only finds public constructors whose declared parameter types exactly
			// match paramTypes, in the same order.
			Constructor<?> c = clazz.getConstructor(paramTypes);
			return c.newInstance(params);
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | ClassNotFoundException | InvocationTargetException e) {
		}
		return null;
	}
	
	/**
	 * パッケージ名からインスタンス作成
	 * @param classname  パッケージ含めたフルクラス名
	 * @param paramTypes 引数のクラス配列
	 * @param params     引数
	 * @param clazz      基底クラス
	 * @return Object または null
	 */
	public static Object newInstance(String classname, Class<?>[] paramTypes, Object[] params, Class<?> clazz)
	{
		Object ret = newInstance(classname, paramTypes, params);
		if(ret != null) {
			if(!clazz.isInstance(ret)) {
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * パッケージ名からインスタンス作成(引数1個で String指定のConstructorを持つオブジェクトを対象)
	 * @param classname  パッケージ含めたフルクラス名
	 * @param arg        引数(String)
	 * @return Object または null
	 */
	public static Object newInstance(String classname, String arg)
	{
		// The target needs a public constructor declared with exactly one String parameter.
		Class<?>[] paramTypes = {String.class};
		Object[] params = {arg};
		return newInstance(classname, paramTypes, params);
	}
	
	/**
	 * パッケージ名からインスタンス作成(引数1個で String指定のConstructorを持つオブジェクトを対象)
	 * @param classname  パッケージ含めたフルクラス名
	 * @param arg        引数(String)
	 * @param clazz      基底クラス
	 * @return Object または null
	 */
	public static Object newInstance(String classname, String arg, Class<?> clazz)
	{
		Class<?>[] paramTypes = {String.class};
		Object[] params = {arg};
		return newInstance(classname, paramTypes, params, clazz);
	}
	
}
