package com.pelvonia.asteria.gui.resource;

import java.util.ResourceBundle;

/**
 * Provides resources from the Designer resource bundle.
 */
public class Resource {

  /**
   * Loaded once when the class initializes, for the JVM default locale; a missing bundle makes the
   * class fail to initialize.
   */
  private static ResourceBundle r =
    ResourceBundle.getBundle("com.pelvonia.asteria.gui.resource.Resource");

  /**
   * Gets the string corresponding to the specified string id.
   * @param key The string id of the resource string to get
   * @return the string corresponding to the specified string id
   */
  public static String getString(String key) {
    // Throws MissingResourceException for an unknown key; it never returns null.
    return r.getString(key);
  }
}
