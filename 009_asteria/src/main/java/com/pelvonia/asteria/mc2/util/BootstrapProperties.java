/*
 * Loads the boot folder's bin/bootstrap.properties into memory when constructed, offers getters
 * and setters over four keys, and writes every in-memory entry back with store(). The boot folder
 * is either passed in or derived from PathManager's install path as a sibling folder named boot.
 * Setters change only the in-memory Properties, so store() must be called for a change to reach
 * disk.
 */
package com.pelvonia.asteria.mc2.util;

import com.pelvonia.asteria.iframework.PathManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;

public class BootstrapProperties {
  private static final String FILE_NAME = "bootstrap.properties";
  private static final String PROPERTY_KEY_JAVA_PATH = "java.path";
  private static final String PROPERTY_KEY_DATA_DIR = "data.dir";
  private static final String PROPERTY_KEY_PORT = "port.base.no";
  private static final String PROPERTY_KEY_EXECUTE_INITIAL_SETTINGS = "execute.initial.settings";
  public static final String PROPERTY_VALUE_EXECUTE_INITIAL_SETTINGS_YES = "yes";
  public static final String PROPERTY_VALUE_EXECUTE_INITIAL_SETTINGS_NO = "no";

  /**
   * Fallback for getPortBase when the key is absent; kept as a string so it goes through the same
   * parsing as a stored value.
   */
  private static final String DEFAULT_PORT_BASE = "20000";

  private File _bootDir;
  private Properties _props;

  public BootstrapProperties() throws FileNotFoundException, IOException {
    this(getBootDir());
  }

  public BootstrapProperties(File bootDir) throws FileNotFoundException, IOException {
    _bootDir = bootDir;
    // Reads the file at once, so a missing file surfaces here as FileNotFoundException and no
    // instance exists without loaded contents.
    _props = getBootstrapPropeties();
  }

  public static File getBootDir() {
    return Paths.get(PathManager.getInstallPath(), "..", "boot").toFile();
  }

  public static File getBootstrapPropertiesFile() {
    return getBootstrapPropertiesFile(getBootDir());
  }

  public static File getBootstrapPropertiesFile(File bootDir) {
    return new File(new File(bootDir, "bin"), FILE_NAME);
  }

  private Properties getBootstrapPropeties() throws FileNotFoundException, IOException {
    File propertyFile = getBootstrapPropertiesFile(_bootDir);
    Properties prop = new Properties();
    try (BufferedReader br = new BufferedReader(new InputStreamReader( //
        new FileInputStream(propertyFile), StandardCharsets.UTF_8))) {
      // Read through a UTF-8 reader, so non-Latin values load as written rather than by the
      // ISO-8859-1 rule of load(InputStream).
      prop.load(br);
    }
    return prop;
  }

  public void store() throws FileNotFoundException, IOException {
    try (OutputStreamWriter ow = new OutputStreamWriter( //
        new FileOutputStream(getBootstrapPropertiesFile(_bootDir)), StandardCharsets.UTF_8)) {
      // Rewrites the whole file from the in-memory entries: comments and key order of the old file
      // are lost and a date comment line is added.
      _props.store(ow, null);
    }
  }

  public String getJavaPath() {
    return _props.getProperty(PROPERTY_KEY_JAVA_PATH, "");
  }

  public void setJavaPath(String path) {
    _props.setProperty(PROPERTY_KEY_JAVA_PATH, path);
  }

  public String getDataDir() {
    return _props.getProperty(PROPERTY_KEY_DATA_DIR, "");
  }

  public void setDataDir(String path) {
    _props.setProperty(PROPERTY_KEY_DATA_DIR, path);
  }

  public int getPortBase() {
    // Integer.valueOf throws NumberFormatException for a stored value that is not a number, such
    // as an empty string.
    return Integer.valueOf(_props.getProperty(PROPERTY_KEY_PORT, DEFAULT_PORT_BASE));
  }

  public void setPortBase(int port) {
    _props.setProperty(PROPERTY_KEY_PORT, String.valueOf(port));
  }

  public String getExecuteInitialSettings() {
    // Defaults to yes only when the key is absent; any other stored string is returned unchanged.
    return _props.getProperty(PROPERTY_KEY_EXECUTE_INITIAL_SETTINGS, PROPERTY_VALUE_EXECUTE_INITIAL_SETTINGS_YES);
  }

  public void setExecuteInitialSettings(String value) {
    _props.setProperty(PROPERTY_KEY_EXECUTE_INITIAL_SETTINGS, value);
  }
}
