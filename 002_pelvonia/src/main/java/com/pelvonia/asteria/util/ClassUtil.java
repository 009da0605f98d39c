package com.pelvonia.asteria.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ClassUtil {

	/**
	 * クラス名からインスタンス生成
	 * @param classname クラス名
	 * @return インスタンス
	 */
	public static Object newInstance(String classname) {
		Object ret = null;
		try {
			Class<?> clazz = Class.forName(classname);
			ret = clazz.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException | SecurityException | IllegalArgumentException e) {
		}
		return ret;
	}

	/**
	 * クラス名からインスタンス生成
	 * @param classname クラス名
	 * @param clazz 生成したインスタンスを受け取るクラス
	 * @return インスタンス
	 */
	public static Object newInstance(String classname, Class<?> clazz) {
		Object ret = newInstance(classname);
		if(ret != null && !clazz.isInstance(ret)) ret = null;
		return ret;
	}

	/**
	 * クラス名からインスタンス生成
	 * @param classname クラス名
	 * @param paramTypes コンストラクタ引数のクラス配列(モデレータなし)
	 * @param params コンストラクタ引数のパラメータ配列
	 * @return インスタンス
	 */
	public static Object newInstance(String classname, Class<?>[] paramTypes, Object[] params) {
		Object ret = null;
		try {
			Class<?> clazz = Class.forName(classname);

			Constructor<?> c = clazz.getConstructor(paramTypes);
			ret = c.newInstance(params);

		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | ClassNotFoundException | InvocationTargetException e) {
		}
		return ret;
	}

	/**
	 * クラス名からインスタンス生成
	 * @param classname クラス名
	 * @param paramTypes コンストラクタ引数のクラス配列(モデレータなし)
	 * @param params コンストラクタ引数のパラメータ配列
	 * @param clazz 生成したインスタンスを受け取るクラス
	 * @return インスタンス
	 */
	public static Object newInstance(String classname, Class<?>[] paramTypes, Object[] params, Class<?> clazz) {
		Object ret = newInstance(classname, paramTypes, params);
		if(ret != null && !clazz.isInstance(ret)) ret = null;
		return ret;
	}

	/**
	 * クラス名からインスタンス生成
	 * @param classname クラス名
	 * @param value 文字列コンストラクタ引数
	 * @return インスタンス
	 */
	public static Object newInstance(String classname, String value) {
		Class<?>[] paramTypes = new Class<?>[] { String.class };
		Object[] params = new Object[]{ value };
		return newInstance(classname, paramTypes, params);
	}

	/**
	 * クラス名からインスタンス生成
	 * @param classname クラス名
	 * @param value 文字列コンストラクタ引数
	 * @param clazz 生成したインスタンスを受け取るクラス
	 * @return インスタンス
	 */
	public static Object newInstance(String classname, String value, Class<?> clazz) {
		Class<?>[] paramTypes = new Class<?>[] { String.class };
		Object[] params = new Object[]{ value };
		return newInstance(classname, paramTypes, params, clazz);
	}
}
