package com.pelvonia.asteria.connection.xa;

import java.util.Properties;

/**
 * Reads the "name=value;name=value" parameter part of a JDBC URL. Empty items are skipped, and an
 * item without '=' gets an empty value. Names and values are trimmed.
 */
class URLParameterParser {

  private final boolean _ignoreCase;

  /**
   * @param ignoreCase true to return a PropertiesEx, whose names match without regard to case
   */
  public URLParameterParser(boolean ignoreCase) {
    _ignoreCase = ignoreCase;
  }

  public Properties parse(String params) {
    Properties ret = _ignoreCase ? new PropertiesEx() : new Properties();
    if (params == null) {
      return ret;
    }
    String[] items = params.split(";");
    for (int i = 0; i < items.length; i++) {
      String item = items[i].trim();
      if (item.length() == 0) {
        continue;
      }
      int idx = item.indexOf('=');
      if (idx == -1) {
        ret.setProperty(item, "");
      } else {
        String name = item.substring(0, idx).trim();
        if (name.length() > 0) {
          ret.setProperty(name, item.substring(idx + 1).trim());
        }
      }
    }
    return ret;
  }
}
