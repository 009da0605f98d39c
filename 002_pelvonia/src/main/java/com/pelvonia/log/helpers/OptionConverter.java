package com.pelvonia.log.helpers;

import com.pelvonia.log.Level;

import java.util.Properties;

/**
 * Converts option strings from configuration files into values.
 */
public class OptionConverter {

  private static final String DELIM_START = "${";
  private static final char DELIM_STOP = '}';
  private static final int DELIM_START_LEN = 2;
  private static final int DELIM_STOP_LEN = 1;

  private OptionConverter() {
  }

  /** Turns the escapes \n \r \t \f \b \" \' \\ into the characters they stand for. */
  public static String convertSpecialChars(String s) {
    if (s == null) {
      return null;
    }
    int len = s.length();
    StringBuilder sbuf = new StringBuilder(len);
    int i = 0;
    while (i < len) {
      char c = s.charAt(i++);
      if (c == '\\' && i < len) {
        c = s.charAt(i++);
        switch (c) {
          case 'n': c = '\n'; break;
          case 'r': c = '\r'; break;
          case 't': c = '\t'; break;
          case 'f': c = '\f'; break;
          case 'b': c = '\b'; break;
          case '"': c = '\"'; break;
          case '\'': c = '\''; break;
          case '\\': c = '\\'; break;
          default:
            // An unknown escape keeps its backslash.
            sbuf.append('\\');
        }
      }
      sbuf.append(c);
    }
    return sbuf.toString();
  }

  /** The system property, or def when it is not set or cannot be read. */
  public static String getSystemProperty(String key, String def) {
    try {
      return System.getProperty(key, def);
    } catch (SecurityException e) {
      return def;
    }
  }

  /** "true" or "false" in any case, surrounding blanks ignored; anything else gives def. */
  public static boolean toBoolean(String value, boolean def) {
    if (value == null) {
      return def;
    }
    String trimmedVal = value.trim();
    if ("true".equalsIgnoreCase(trimmedVal)) {
      return true;
    }
    if ("false".equalsIgnoreCase(trimmedVal)) {
      return false;
    }
    return def;
  }

  public static int toInt(String value, int def) {
    if (value != null) {
      try {
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        System.err.println("log: [" + value + "] is not in proper int form.");
      }
    }
    return def;
  }

  /**
   * A level name; "inherited" and "null" give null, an unknown name gives defaultValue. The form
   * "NAME#class" asks the given Level subclass's static toLevel(String, Level) for the name.
   */
  public static Level toLevel(String value, Level defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    value = value.trim();
    int hashIndex = value.indexOf('#');
    if (hashIndex == -1) {
      if ("null".equalsIgnoreCase(value) || "inherited".equalsIgnoreCase(value)) {
        return null;
      }
      return Level.toLevel(value, defaultValue);
    }
    String clazz = value.substring(hashIndex + 1);
    String levelName = value.substring(0, hashIndex);
    if ("null".equalsIgnoreCase(levelName) || "inherited".equalsIgnoreCase(levelName)) {
      return null;
    }
    try {
      Class<?> customLevel = Class.forName(clazz);
      java.lang.reflect.Method toLevelMethod =
          customLevel.getMethod("toLevel", String.class, Level.class);
      Object o = toLevelMethod.invoke(null, levelName, defaultValue);
      return (o instanceof Level) ? (Level) o : defaultValue;
    } catch (Exception e) {
      System.err.println("log: could not convert [" + value + "] to a level: " + e);
      return defaultValue;
    }
  }

  /**
   * A size with an optional unit KB, MB or GB (any case), e.g. "10MB" gives 10485760. An invalid
   * value gives def.
   */
  public static long toFileSize(String value, long def) {
    if (value == null) {
      return def;
    }
    String s = value.trim().toUpperCase();
    long multiplier = 1;
    int index;
    if ((index = s.indexOf("KB")) != -1) {
      multiplier = 1024;
      s = s.substring(0, index);
    } else if ((index = s.indexOf("MB")) != -1) {
      multiplier = 1024 * 1024;
      s = s.substring(0, index);
    } else if ((index = s.indexOf("GB")) != -1) {
      multiplier = 1024 * 1024 * 1024;
      s = s.substring(0, index);
    }
    try {
      return Long.parseLong(s.trim()) * multiplier;
    } catch (NumberFormatException e) {
      System.err.println("log: [" + s + "] is not in proper file size form.");
    }
    return def;
  }

  /**
   * Replaces each ${key} with the system property key or, if unset, the value of key in props
   * (which may be null). Unknown keys become empty. Replacement text is itself substituted. An
   * unclosed "${" throws IllegalArgumentException.
   */
  public static String substVars(String val, Properties props) throws IllegalArgumentException {
    StringBuilder sbuf = new StringBuilder();
    int i = 0;
    int j;
    int k;
    while (true) {
      j = val.indexOf(DELIM_START, i);
      if (j == -1) {
        if (i == 0) {
          return val;
        }
        sbuf.append(val.substring(i));
        return sbuf.toString();
      }
      sbuf.append(val, i, j);
      k = val.indexOf(DELIM_STOP, j);
      if (k == -1) {
        throw new IllegalArgumentException('"' + val + "\" has no closing brace. Opening brace at position " + j + '.');
      }
      j += DELIM_START_LEN;
      String key = val.substring(j, k);
      String replacement = getSystemProperty(key, null);
      if (replacement == null && props != null) {
        replacement = props.getProperty(key);
      }
      if (replacement != null) {
        sbuf.append(substVars(replacement, props));
      }
      i = k + DELIM_STOP_LEN;
    }
  }
}
