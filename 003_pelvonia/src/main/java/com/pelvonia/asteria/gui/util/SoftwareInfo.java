/*
 * Serves two kinds of settings: per-software entries from a resource bundle whose keys have the
 * form prefix.field, and document locations, URLs and languages from software.properties. Software
 * prefixes come from splitting bundle keys, and field lookups rebuild those keys with getKey. The
 * properties are loaded on demand into a map held only by a weak reference, so the file is read
 * again once the garbage collector clears it. Every document getter goes through that cache and
 * maps location words to the DOCUMENT_LOCATION codes.
 */
package com.pelvonia.asteria.gui.util;

import com.pelvonia.asteria.gui.img.IconConstants;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * ソフトウェア取り扱いユーティリティ
 */
public class SoftwareInfo {
  public static final String KEY_ICON = "icon";
  public static final String KEY_NAME = "name";
  public static final String KEY_DISPLAY = "display";
  public static final String KEY_NOTE = "note";
  public static final char KEY_SEPARATOR = '.';
  public static final char LOCATION_SEPARATOR = '|';

  public static final String KEY_DOCS_SERVER_LOCATION = "app.docs.server.location";
  public static final String KEY_DOCS_SERVER_URL = "app.docs.server.url";
  public static final String KEY_DOCS_LOCAL_LOCATION = "app.docs.local.location";
  public static final String KEY_DOCS_LOCAL_URL = "app.docs.local.url";
  public static final String VALUE_DOCS_LOCATION_LOCAL = "local";
  public static final String VALUE_DOCS_LOCATION_SERVER = "server";
  public static final String VALUE_DOCS_LOCATION_INTERNET = "internet";
  public static final int DOCUMENT_LOCATION_LOCAL = 1;
  public static final int DOCUMENT_LOCATION_SERVER = 2;
  public static final int DOCUMENT_LOCATION_INTERNET = 3;

  public static final String SOFTWARE_PROPERTIES = "software.properties";
  public static final String KEY_DOCS_SERVER_LANG = "app.docs.server.lang";
  public static final String KEY_DOCS_LOCAL_LANG  = "app.docs.local.lang";
  public static final String VALUE_DOCS_LANG_DESIGNER = "lang-designer";
  public static final String VALUE_DOCS_LANG_DISABLE  = "lang-disabled";

  /**
   * Every key in this bundle must contain KEY_SEPARATOR, because getSoftwareKeys cuts each key at
   * its first one.
   */
  private static ResourceBundle BUNDLE = ResourceBundle.getBundle("com.pelvonia.asteria.gui.resource.SoftwareInformation");

  /**
   * Weakly held so the loaded settings can be reclaimed; once the reference is cleared, the next
   * call reads the file again.
   */
  private static WeakReference<Map<String, String>> _app_props = null;

  /**
   * software.propertiesを参照するためのFileInstanceを取得します.
   * @param locale 言語設定
   * @return software.propertiesのFileInstance
   */
  public static File getConfigFile(Locale locale) {
    // The directory comes from ClientPathManager for the given locale.
    return new File(ClientPathManager.getInstallConfDir(locale), SOFTWARE_PROPERTIES);
  }

  /**
   * software.propertiesを読み込んでHashMapを作成します.
   * @param locale 言語設定
   * @return software.propertiesからの情報が格納されたHashMap
   */
  private static Map<String, String> loadApplicationProperties(Locale locale) {
    Map<String, String> values = null;
    // A live cached map is returned as it is, whatever locale is passed; the locale only matters
    // when the map has to be loaded.
    if(_app_props != null) {
      values = _app_props.get();
      if(values != null) {
        return values;
      }
      else {
        _app_props = null;
      }
    }

    values = new HashMap<String, String>();
    Properties props = new Properties();
    File pf = SoftwareInfo.getConfigFile(locale);
    Reader reader = null;
    try {
      // The installed config file is used when it exists; otherwise the copy packaged on the
      // classpath is read.
      if(pf.exists()) {
        reader = new FileReader(pf);
      }
      else {
        reader = new InputStreamReader(
            SoftwareInfo.class.getResourceAsStream("/com/pelvonia/asteria/gui/resource/software.properties")
        );
      }
      // A read failure is swallowed, leaving props empty, so every key below takes its default.
      props.load(reader);
    }
    catch (IOException e) {
    }
    finally {
      if(reader != null) {
        try {
          reader.close();
        }
        catch (IOException e1) {}
      }
    }
    // Each absent value falls back to a default: "server" for the server location, "local" for the
    // local location, empty URLs, "lang-designer" for the server language and "lang-disabled" for
    // the local language.
    values.put(KEY_DOCS_SERVER_LOCATION, props.getProperty(KEY_DOCS_SERVER_LOCATION, VALUE_DOCS_LOCATION_SERVER));
    values.put(KEY_DOCS_SERVER_URL, props.getProperty(KEY_DOCS_SERVER_URL, ""));
    values.put(KEY_DOCS_LOCAL_LOCATION, props.getProperty(KEY_DOCS_LOCAL_LOCATION, VALUE_DOCS_LOCATION_LOCAL));
    values.put(KEY_DOCS_LOCAL_URL, props.getProperty(KEY_DOCS_LOCAL_URL, ""));

    values.put(KEY_DOCS_SERVER_LANG, props.getProperty(KEY_DOCS_SERVER_LANG, VALUE_DOCS_LANG_DESIGNER));
    values.put(KEY_DOCS_LOCAL_LANG,  props.getProperty(KEY_DOCS_LOCAL_LANG,  VALUE_DOCS_LANG_DISABLE));

    // The map is cached only after all six keys are filled, so readers of the cache always see a
    // complete set.
    _app_props = new WeakReference<Map<String, String>>(values);
    return values;
  }

  /**
   * 格納されているソフトウェアの数を取得します.
   * @return 格納されているソフトウェアの数.
   */
  public static int getInformationCount() {
    // Counts distinct prefixes, not bundle keys: four keys under one prefix count as one.
    return getSoftwareKeys().length;
  }

  /**
   * ソフトウェア情報のキーリストを取得します.
   * @return ソフトウェア情報のキーリスト
   */
  public static String[] getSoftwareKeys() {
    HashMap<String, String> ret = new HashMap<String, String>();
    Iterator<String> keys = BUNDLE.keySet().iterator();
    while(keys.hasNext()) {
      String key = keys.next();
      // Everything before the first separator is the prefix. "app.name" and "app.icon" both give
      // "app", and the HashMap drops the duplicate.
      key = key.substring(0, key.indexOf(KEY_SEPARATOR));
      ret.put(key, key);
    }
    // The order follows HashMap iteration and is not sorted.
    return ret.keySet().toArray(new String[ret.size()]);
  }

  /**
   * ソフトウェア情報を取得します.
   * @param key キー情報
   * @return ソフトウェア情報
   */
  public static String getString(String key) {
    // ResourceBundle.getString throws MissingResourceException for an unknown key instead of
    // returning null.
    return BUNDLE.getString(key);
  }

  /**
   * アイコンイメージ情報を取得します.
   * 対象となるアイコン情報が無い場合、デフォルトアイコンを取得します.
   * @param softwareKey ソフトウェア情報のキー
   * @return アイコンイメージ情報
   */
  public static ImageIcon getIcon(String softwareKey) {
    String icon = getString(getKey(softwareKey, KEY_ICON));
    return (icon == null) ? IconConstants.getImageIcon("appother32.png") : IconConstants.getImageIcon(icon);
  }

  /**
   * 名称情報を取得します.
   * @param softwareKey ソフトウェア情報のキー
   * @return 名称情報
   */
  public static String getName(String softwareKey) {
    return getString(getKey(softwareKey, KEY_NAME));
  }

  /**
   * ディスプレイ名称情報を取得します.
   * @param softwareKey ソフトウェア情報のキー
   * @return ディスプレイ名称情報
   */
  public static String getDisplayName(String softwareKey) {
    return getString(getKey(softwareKey, KEY_DISPLAY));
  }

  /**
   * 資料位置情報を取得します.
   * @param locale 国際化情報
   * @return 資料位置情報
   */
  public static int getExternalDocumentLocation(Locale locale) {
    Map<String, String> values = loadApplicationProperties(locale);
    // An unrecognised word falls back to DOCUMENT_LOCATION_SERVER; with no file, the default word
    // "server" also gives 2.
    return getLocationType(values.get(KEY_DOCS_SERVER_LOCATION), DOCUMENT_LOCATION_SERVER);
  }

  /**
   * 資料URL情報を取得します.
   * @param locale 国際化情報
   * @return 資料URL情報
   */
  public static String getExternalDocumentURL(Locale locale) {
    Map<String, String> values = loadApplicationProperties(locale);
    // Gives the empty string when the property is absent, since the loader always fills this key.
    return values.get(KEY_DOCS_SERVER_URL);
  }

  /**
   * 資料Language情報を取得します.
   * @param locale 国際化情報
   * @return 資料Language情報
   */
  public static String getExternalDocumentLanguage(Locale locale) {
    Map<String, String> values = loadApplicationProperties(locale);
    return values.get(KEY_DOCS_SERVER_LANG);
  }

  /**
   * ローカル資料位置情報を取得します.
   * @param locale 国際化情報
   * @return ローカル資料位置情報
   */
  public static int getLocalDocumentLocation(Locale locale) {
    Map<String, String> values = loadApplicationProperties(locale);
    // The same mapping applies to the local entry, whose fallback is DOCUMENT_LOCATION_LOCAL (1).
    return getLocationType(values.get(KEY_DOCS_LOCAL_LOCATION), DOCUMENT_LOCATION_LOCAL);
  }

  /**
   * ローカル資料URL情報を取得します.
   * @param locale 国際化情報
   * @return ローカル資料URL情報
   */
  public static String getLocalDocumentURL(Locale locale) {
    Map<String, String> values = loadApplicationProperties(locale);
    return values.get(KEY_DOCS_LOCAL_URL);
  }

  /**
   * ローカル資料Language情報を取得します.
   * @param locale 国際化情報
   * @return ローカル資料Language情報
   */
  public static String getLocalDocumentLanguage(Locale locale) {
    Map<String, String> values = loadApplicationProperties(locale);
    return values.get(KEY_DOCS_LOCAL_LANG);
  }

  /**
   * int値による場所情報を取得します.
   * @param value 場所情報
   * @param defaultType デフォルト値
   * @return int値
   */
  public static int getLocationType(String value, int defaultType) {
    // Calling equals on the constant lets a null value reach the default. Matching is
    // case-sensitive: "internet" gives 3, while "Internet" gives defaultType.
    if(VALUE_DOCS_LOCATION_LOCAL.equals(value)) {
      return SoftwareInfo.DOCUMENT_LOCATION_LOCAL;
    }
    else if(VALUE_DOCS_LOCATION_INTERNET.equals(value)) {
      return SoftwareInfo.DOCUMENT_LOCATION_INTERNET;
    }
    else if(VALUE_DOCS_LOCATION_SERVER.equals(value)) {
      return SoftwareInfo.DOCUMENT_LOCATION_SERVER;
    }
    return defaultType;
  }

  /**
   * ソフトウェア情報のキーを作成します.
   * @param softwareKey ソフトウェアのキー情報
   * @param key ソフトウェアの種類
   * @return 作成したキー文字列
   */
  public static String getKey(String softwareKey, String key) {
    // For example, getKey("app", KEY_NAME) gives "app.name".
    return softwareKey + KEY_SEPARATOR + key;
  }

  /**
   * 指定されたソフトウェア情報を取得します.
   * @param softwarePrefix ソフトウェア情報のキー
   * @return ソフトウェア情報
   */
  public static Map<String, String> getInformation(String softwarePrefix) {
    Set<String> keyset = BUNDLE.keySet();
    HashMap<String, String> ret = new HashMap<String, String>(keyset.size());
    Iterator<String> keys = keyset.iterator();
    while(keys.hasNext()) {
      String key = keys.next();
      // This is a plain prefix match, so "app" also picks up the keys of "app2"; passing "app."
      // limits it to one software. Keys in the result keep their full form.
      if(key.startsWith(softwarePrefix)) {
        ret.put(key, BUNDLE.getString(key));
      }
    }
    return ret;
  }

  /**
   * 格納しているソフトウェア情報を取得します.
   * @return 格納しているソフトウェア情報
   */
  public static String getInformation() {
    StringBuilder info = new StringBuilder();

    String[] soft = getSoftwareKeys();
    // Builds a text dump: a count header, four tab-separated lines per software, then each
    // document location as code/word and its URL.
    info.append("Software").append(" [").append(soft.length).append("]\n");
    for(String prefix : soft) {
      // All four fields must exist in the bundle for every prefix, as getString is called with no
      // fallback.
      info.append(KEY_ICON).append('\t').append(getString(getKey(prefix, KEY_ICON))).append('\n');
      info.append(KEY_NAME).append('\t').append(getString(getKey(prefix, KEY_NAME))).append('\n');
      info.append(KEY_DISPLAY).append('\t').append(getString(getKey(prefix, KEY_DISPLAY))).append('\n');
      info.append(KEY_NOTE).append('\t').append(getString(getKey(prefix, KEY_NOTE))).append('\n');
    }

    // Document settings are reported for the default locale only.
    Locale locale = Locale.getDefault();
    info.append("Server.Docs").append('/').append(getExternalDocumentLocation(locale)).append('/').append(toDocumentLocationString(getExternalDocumentLocation(locale))).append('\n');
    info.append("Server.URL").append('/').append(getExternalDocumentURL(locale)).append('\n');
    info.append("Local.Docs").append('/').append(getLocalDocumentLocation(locale)).append('/').append(toDocumentLocationString(getLocalDocumentLocation(locale))).append('\n');
    info.append("Local.URL").append('/').append(getLocalDocumentURL(locale)).append('\n');
    return info.toString();
  }

  /**
   * 場所情報を文字列に変換します.
   * @param location 場所情報
   * @return 場所情報の文字列
   */
  public static String toDocumentLocationString(int location) {
    // Reverses getLocationType for the three codes; any other value gives "".
    switch(location) {
      case DOCUMENT_LOCATION_LOCAL:
        return VALUE_DOCS_LOCATION_LOCAL;
      case DOCUMENT_LOCATION_SERVER:
        return VALUE_DOCS_LOCATION_SERVER;
      case DOCUMENT_LOCATION_INTERNET:
        return VALUE_DOCS_LOCATION_INTERNET;
      default:
    }
    return "";
  }
}
