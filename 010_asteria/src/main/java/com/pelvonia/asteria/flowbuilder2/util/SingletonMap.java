/*
 * Process-wide static registry backed by a synchronized Hashtable. The typed get returns null when
 * the stored value is not an instance of the class, and get(Class) uses the class name as key.
 */
package com.pelvonia.asteria.flowbuilder2.util;

import java.util.Hashtable;
import java.util.Map;

public class SingletonMap {
  private static Map _map = new Hashtable();

  private SingletonMap() {
  }

  public static Object get(Object key) {
    return _map.get(key);
  }

  public static void put(Object key, Object value) {
    _map.put(key, value);
  }

  public static Object get(Object key, Class clazz) {
    Object ret = get(key);
    return clazz.isInstance(ret)? ret: null;
  }

  public static Object get(Class clazz) {
    return get(clazz.getName(), clazz);
  }
}
