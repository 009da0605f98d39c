package com.pelvonia.log.config;

import com.pelvonia.log.Level;
import com.pelvonia.log.Priority;
import com.pelvonia.log.helpers.OptionConverter;
import com.pelvonia.log.spi.OptionHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Sets options of a component from strings through its public one-argument setters: option
 * "File" calls setFile, "MaxBackupIndex" calls setMaxBackupIndex. The name is matched without
 * regard to case. Values are converted to String, int, long, boolean (and their wrappers) or a
 * level. activate() then calls activateOptions when the component is an OptionHandler.
 */
public class PropertySetter {

  protected Object obj;

  public PropertySetter(Object obj) {
    this.obj = obj;
  }

  /**
   * Sets every property starting with prefix; the rest of the key is the option name.
   */
  public static void setProperties(Object obj, Properties properties, String prefix) {
    new PropertySetter(obj).setProperties(properties, prefix);
  }

  public void setProperties(Properties properties, String prefix) {
    int len = prefix.length();
    for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      if (key.startsWith(prefix)) {
        // "layout" and keys with a further dot belong to nested components, set separately.
        if (key.indexOf('.', len + 1) > 0 || key.substring(len).equals("layout")) {
          continue;
        }
        String value = OptionConverter.substVars(properties.getProperty(key), properties);
        setProperty(key.substring(len), value);
      }
    }
    activate();
  }

  /**
   * Sets one option. An unknown option or a value that cannot be converted is reported on
   * System.err and otherwise ignored.
   */
  public void setProperty(String name, String value) {
    if (value == null || name == null) {
      return;
    }
    String setterName = "set" + name.trim();
    Method setter = null;
    for (Method m : obj.getClass().getMethods()) {
      if (m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())
          && m.getName().equalsIgnoreCase(setterName)
          && convertArg(value, m.getParameterTypes()[0]) != null) {
        setter = m;
        break;
      }
    }
    if (setter == null) {
      System.err.println("log: no usable setter for option \"" + name + "\" in class "
          + obj.getClass().getName() + ".");
      return;
    }
    try {
      setter.invoke(obj, convertArg(value, setter.getParameterTypes()[0]));
    } catch (Exception e) {
      System.err.println("log: failed to set option \"" + name + "\" to \"" + value + "\": " + e);
    }
  }

  /** Null when the value cannot be converted to type. */
  protected Object convertArg(String val, Class<?> type) {
    String v = val.trim();
    if (String.class.isAssignableFrom(type)) {
      return val;
    } else if (Integer.TYPE == type || Integer.class == type) {
      try {
        return Integer.valueOf(v);
      } catch (NumberFormatException e) {
        return null;
      }
    } else if (Long.TYPE == type || Long.class == type) {
      try {
        return Long.valueOf(v);
      } catch (NumberFormatException e) {
        return null;
      }
    } else if (Boolean.TYPE == type || Boolean.class == type) {
      if ("true".equalsIgnoreCase(v)) {
        return Boolean.TRUE;
      } else if ("false".equalsIgnoreCase(v)) {
        return Boolean.FALSE;
      }
      return null;
    } else if (Priority.class.isAssignableFrom(type)) {
      return OptionConverter.toLevel(v, Level.DEBUG);
    }
    return null;
  }

  /** Lets the component act on the options set so far. */
  public void activate() {
    if (obj instanceof OptionHandler) {
      ((OptionHandler) obj).activateOptions();
    }
  }
}
