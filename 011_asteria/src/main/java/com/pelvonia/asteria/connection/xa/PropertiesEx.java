package com.pelvonia.asteria.connection.xa;

import java.util.Properties;

/**
 * Properties whose keys match without regard to case. A value set under "User" replaces one that
 * URL parameters gave as "user", so each data source property is applied only once.
 */
class PropertiesEx extends Properties {

  private static final long serialVersionUID = 1L;

  @Override
  public synchronized Object put(Object key, Object value) {
    Object old = null;
    if (key instanceof String) {
      Object existing = findKey((String) key);
      if (existing != null) {
        old = super.remove(existing);
      }
    }
    Object prev = super.put(key, value);
    return prev != null ? prev : old;
  }

  @Override
  public synchronized Object get(Object key) {
    if (key instanceof String) {
      Object existing = findKey((String) key);
      return existing == null ? null : super.get(existing);
    }
    return super.get(key);
  }

  @Override
  public String getProperty(String key) {
    Object value = get(key);
    if (value instanceof String) {
      return (String) value;
    }
    return defaults == null ? null : defaults.getProperty(key);
  }

  private Object findKey(String key) {
    for (Object k : keySet()) {
      if (k instanceof String && ((String) k).equalsIgnoreCase(key)) {
        return k;
      }
    }
    return null;
  }
}
