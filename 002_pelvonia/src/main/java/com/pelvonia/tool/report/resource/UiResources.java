package com.pelvonia.tool.report.resource;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 画面用リソースのクラスです。
 * 
 * ロケデータはxmlで書かれています。
 */
public class UiResources {
  protected static final String RESOURCE_FILE_NAME = "com.pelvonia.tool.report.resource.ui";
  protected static ResourceBundle rb = null;

  protected UiResources() {
  }

  /**
   * Bundleの初期化. Falls back to the Japanese bundle when none resolves for the locale.
   */
  protected static synchronized void initResourceBundle(Locale locale) {
    ResourceBundle.Control control = new XMLResourceBundleControl();
    try {
      rb = ResourceBundle.getBundle(RESOURCE_FILE_NAME, locale == null ? Locale.getDefault() : locale, control);
    } catch (MissingResourceException ex) {
      rb = ResourceBundle.getBundle(RESOURCE_FILE_NAME, Locale.JAPAN, control);
    }
  }

  /**
   * リソースデータ読み出しのメソッドです。Loads with the default locale on first use.
   *
   * @param name データネーム
   * @return リソースデータ
   */
  public static String get(String name) {
    if (rb == null) initResourceBundle(null);
    return rb.getString(name);
  }
}
