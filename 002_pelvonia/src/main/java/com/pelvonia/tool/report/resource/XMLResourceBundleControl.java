/*
 * Lets ResourceBundle.getBundle load bundles from XML property files. getFormats offers only the
 * "xml" format. newBundle turns the base name and locale into a resource path, finds it through
 * the class loader and reads it with Properties.loadFromXML. The nested bundle then answers
 * lookups from those properties. Returning null when no file exists lets getBundle go on to the
 * parent locales.
 */
package com.pelvonia.tool.report.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * ResourceBundle.Control for bundles kept as XML property files
 * (<code>&lt;bundle name&gt;_&lt;locale&gt;.xml</code>, read with Properties.loadFromXML).
 */
public class XMLResourceBundleControl extends ResourceBundle.Control {

  private static final String XML = "xml";

  @Override
  public List<String> getFormats(String baseName) {
    if (baseName == null) {
      throw new NullPointerException();
    }
    return Collections.singletonList(XML);
  }

  @Override
  public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
      boolean reload) throws IllegalAccessException, InstantiationException, IOException {
    if (baseName == null || locale == null || format == null || loader == null) {
      throw new NullPointerException();
    }
    // Any other format yields null, so the lookup moves on instead of failing.
    if (!XML.equals(format)) {
      return null;
    }
    // For example, base "a.b.ui" with Locale.JAPAN becomes "a/b/ui_ja_JP.xml".
    String resourceName = toResourceName(toBundleName(baseName, locale), format);
    URL url = loader.getResource(resourceName);
    if (url == null) {
      return null;
    }
    URLConnection connection = url.openConnection();
    // On reload, URL caching is turned off so that an edited file is read again.
    if (reload) {
      connection.setUseCaches(false);
    }
    // The stream is closed even when the XML is malformed; loadFromXML then throws an IOException,
    // which newBundle passes on.
    try (InputStream in = connection.getInputStream()) {
      Properties props = new Properties();
      props.loadFromXML(in);
      return new XMLResourceBundle(props);
    }
  }

  /**
   * Bundle over the loaded properties.
   */
  private static class XMLResourceBundle extends ResourceBundle {
    private final Properties props;

    XMLResourceBundle(Properties props) {
      this.props = props;
    }

    @Override
    protected Object handleGetObject(String key) {
      // A missing key gives null, so ResourceBundle goes on to the parent bundle and throws
      // MissingResourceException only if none has the key.
      return props.getProperty(key);
    }

    @Override
    public Enumeration<String> getKeys() {
      return Collections.enumeration(props.stringPropertyNames());
    }
  }
}
