/*
 * Holds the execute and type settings of boot/bin/updater.properties under a given folder. The
 * constructor reads the file if present, using all and version when the file or a key is missing,
 * and splits execute on commas into the list that isExecuteUpdate consults. write replaces the
 * file with only these two keys.
 */
package com.pelvonia.asteria.mc2.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class UpdaterProps {
  private static final String MULTI_VALUE_SEPARATOR = ",";

  private static final String UPDATER_PRIOPERTY_FILE_PATH = "boot/bin/updater.properties";

  public static final String PROPERTY_KEY_EXECUTE = "execute";
  public static final String PROPERTY_KEY_TYPE = "type";
  public static final String TYPE_VALUE_VERSION = "version";
  public static final String TYPE_VALUE_BUILD = "build";

  public static final String EXECUTE_VALUE_ALL = "all";
  public static final String EXECUTE_VALUE_NONE = "none";
  public static final String EXECUTE_VALUE_BOOT = "boot";
  public static final String EXECUTE_VALUE_SERVER = "server";
  public static final String EXECUTE_VALUE_UPDATER = "updater";
  public static final String EXECUTE_VALUE_DATA = "data";
  public static final String EXECUTE_VALUE_SYSTEM = "system";

  private File _installDir = null;
  private File _propertyFile = null;

  private String _execute = EXECUTE_VALUE_ALL;
  private List<String> _executeValues = null;
  private String _type = TYPE_VALUE_VERSION;

  public UpdaterProps(File installDir) throws FileNotFoundException, IOException {
    _installDir = installDir;
    readPropertyFile();
  }

  private void readPropertyFile() throws FileNotFoundException, IOException {
    _propertyFile = new File(_installDir, UPDATER_PRIOPERTY_FILE_PATH);
    if (_propertyFile.exists()) {
      try (InputStream is = new BufferedInputStream(new FileInputStream(_propertyFile))) {
        Properties updaterProperties = new Properties();
        // load(InputStream) reads the file as ISO-8859-1 with unicode escapes.
        updaterProperties.load(is);

        if (updaterProperties.containsKey(PROPERTY_KEY_TYPE)) {
          _type = updaterProperties.getProperty(PROPERTY_KEY_TYPE);
        }
        if (updaterProperties.containsKey(PROPERTY_KEY_EXECUTE)) {
          _execute = updaterProperties.getProperty(PROPERTY_KEY_EXECUTE);
        }
      }
    }
    // Split without trimming: execute=boot, server gives boot and " server", and the latter does
    // not equal server. The list is built only here, so setExecute does not change what
    // isExecuteUpdate sees.
    String[] values = _execute.split(MULTI_VALUE_SEPARATOR);
    _executeValues = Arrays.asList(values);
  }

  public void write() throws FileNotFoundException, IOException {
    Properties properties = new Properties();
    properties.put(UpdaterProps.PROPERTY_KEY_TYPE, getType());
    properties.put(UpdaterProps.PROPERTY_KEY_EXECUTE, getExecute());

    // Overwrites the file with type and execute plus a date comment; if boot/bin does not exist,
    // FileOutputStream throws FileNotFoundException.
    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(_propertyFile))) {
      properties.store(os, null);
    }
  }

  private String getExecute() {
    return _execute;
  }

  public void setExecute(String execute) {
    _execute = execute;
  }

  public String getType() {
    return _type;
  }

  public void setType(String type) {
    _type = type;
  }

  public boolean isExecuteUpdate(String targetName) {
    // all in the list matches every target; for example, execute=all makes isExecuteUpdate("data")
    // true.
    return _executeValues.contains(targetName) || _executeValues.contains(EXECUTE_VALUE_ALL);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("updater.properties ");
    // Checks existence at call time, so the text reflects the file now, not when it was read.
    sb.append(_propertyFile.exists() ? "Exist " : "Not exist ");
    sb.append(_propertyFile.getAbsolutePath());
    sb.append("\r\n");
    sb.append(" execute = ").append(_execute);
    sb.append("\r\n");
    sb.append(" type = ").append(_type);
    return sb.toString();
  }
}
