/*
 * Supplies localized report labels from an XML resource bundle that is read through
 * XMLResourceBundleControl. The loaded bundle is cached in the static field rb and shared by every
 * caller. initLocale loads it only while rb is still null, so the first load decides the language
 * for the rest of the run. get loads the bundle on demand with the JVM default locale if nothing
 * was loaded yet, so callers who want a specific locale must call initLocale before the first get.
 * The LABEL_ constants are the keys passed to get.
 */
package com.pelvonia.tool.report.resource;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * リソースのクラスです。
 * 
 * ロケデータはxmlで書かれています。
 *
 */
public class ReportResources {
  /**
   * Base name of the bundle, given to ResourceBundle.getBundle together with the custom Control.
   */
  protected static final String RESOURCE_FILE_NAME = "com.pelvonia.tool.report.resource.report";
  /**
   * The one shared instance that initLocale returns. The constructor is protected, so other code
   * does not create its own.
   */
  protected static ReportResources instance = new ReportResources();
  /**
   * Cached bundle. While it is null, initLocale and get will load it, and once it is set, the
   * shown code never replaces it.
   */
  protected static ResourceBundle rb = null;
  protected static Locale nowlocale = null;

  public static final String LABEL_DBMS = "LABEL_DBMS";
  public static final String LABEL_CREATEDDATE = "LABEL_CREATEDDATE";
  public static final String LABEL_LASTMODIFIED = "LABEL_LASTMODIFIED";
  public static final String LABEL_CREATEUSER = "LABEL_CREATEUSER";
  public static final String LABEL_EDITUSER = "LABEL_EDITUSER";
  public static final String LABEL_SUMMARY = "LABEL_SUMMARY";
  public static final String LABEL_MASTERTABLE = "LABEL_MASTERTABLE";
  public static final String LABEL_TYPE = "LABEL_TYPE";
  public static final String LABEL_LENGTH = "LABEL_LENGTH";
  public static final String LABEL_NULLABLE = "LABEL_NULLABLE";
  public static final String LABEL_PRIMARYKEY = "LABEL_PRIMARYKEY";
  public static final String LABEL_FOREIGNKEY = "LABEL_FOREIGNKEY";
  public static final String LABEL_CONNECTION_DRIVER = "LABEL_CONNECTION_DRIVER";
  public static final String LABEL_CONNECTION_URL = "LABEL_CONNECTION_URL";
  public static final String LABEL_CONNECTION_USER = "LABEL_CONNECTION_USER";
  public static final String LABEL_FIELDDEFINITION = "LABEL_FIELDDEFINITION";
  public static final String LABEL_KEYDEFINITION = "LABEL_KEYDEFINITION";
  public static final String LABEL_SYSTEMNAME = "LABEL_SYSTEMNAME";
  public static final String LABEL_SYSTEMID = "LABEL_SYSTEMID";
  public static final String LABEL_DATABASEINFO = "LABEL_DATABASEINFO";  
  public static final String LABEL_DBMSVERSION = "LABEL_DBMSVERSION";
  public static final String LABEL_JDBCDRIVER = "LABEL_JDBCDRIVER";
  public static final String LABEL_JDBCDRIVERNAME = "LABEL_JDBCDRIVERNAME";
  public static final String LABEL_JDBCDRIVERVERSION = "LABEL_JDBCDRIVERVERSION";
  public static final String LABEL_JDBCURL = "LABEL_JDBCURL";
  public static final String LABEL_DBSCHEMA = "LABEL_DBSCHEMA";
  public static final String LABEL_DESCRIPTION = "LABEL_DESCRIPTION";
  public static final String LABEL_LOGICALTABLENAME = "LABEL_LOGICALTABLENAME";
  public static final String LABEL_PHYSICALTABLENAME = "LABEL_PHYSICALTABLENAME";
  public static final String LABEL_PHYSICALCOLUMNNAME = "LABEL_PHYSICALCOLUMNNAME";
  public static final String LABEL_DEFAULTVALUE = "LABEL_DEFAULTVALUE";
  public static final String LABEL_TABLENAME = "LABEL_TABLENAME";
  public static final String LABEL_COLUMNSIZE = "LABEL_COLUMNSIZE";
  public static final String LABEL_PKCOLUMN = "LABEL_PKCOLUMN";

  protected ReportResources() {
    super();
  }

  /**
   * Bundleの初期化
   * @param locale
   */
  protected static void initResourceBundle(Locale locale) {
    // The same Control is passed to both lookups, so the fallback bundle is read in the same XML
    // form as the first attempt.
    ResourceBundle.Control control = new XMLResourceBundleControl();
    try {
      rb = ResourceBundle.getBundle(RESOURCE_FILE_NAME, locale, control);
    } catch (MissingResourceException ex) {
      // This runs only if getBundle found nothing at all for the requested locale, including its
      // own fallbacks. The code then retries with Locale.JAPAN, and if that also fails, the
      // MissingResourceException propagates to the caller.
      rb = ResourceBundle.getBundle(RESOURCE_FILE_NAME, Locale.JAPAN, control);
    }
  }

  /**
   * ロケール初期化
   *
   * @param locale
   * @return 本クラスのインスタンス
   */
  public static ReportResources initLocale(Locale locale) {
    // Once a bundle is cached, the locale argument is ignored. For example, calling
    // initLocale(Locale.ENGLISH) after get() has already loaded the default-locale bundle still
    // returns the instance with the default bundle.
    if (ReportResources.rb == null) {
      if (locale != null) {
        // A stored locale is replaced only when the new locale's language differs, so a locale
        // that differs only in country keeps the earlier one.
        if (ReportResources.nowlocale == null
            || !locale.getLanguage().equals(ReportResources.nowlocale.getLanguage())) {
          ReportResources.nowlocale = locale;
        }
      }

      // If no locale was given now or before, the bundle is chosen by the JVM default locale.
      if (ReportResources.nowlocale == null) {
        ReportResources.initResourceBundle(Locale.getDefault());
      } else {
        ReportResources.initResourceBundle(ReportResources.nowlocale);
      }
    }
    return ReportResources.instance;
  }
    
  /**
   * リソースデータ読み出しのメソッドです。
   *
   * @param name データネーム
   * @return リソースデータ
   */
  public static String get(String name){
    // Lazy load with no locale. rb.getString throws MissingResourceException for a key that the
    // bundle lacks.
    if(ReportResources.rb == null) initLocale(null);
    return rb.getString(name); 
  }

}
