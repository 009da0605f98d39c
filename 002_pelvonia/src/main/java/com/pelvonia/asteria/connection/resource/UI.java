/*
 * Thirteen labels are read from the ui bundle into public static strings. The static initializer
 * fills them on first use of the class, and load can be called again to reassign them.
 */
package com.pelvonia.asteria.connection.resource;

import java.util.ResourceBundle;

public class UI
{

  public static String FTP_DIR;
  public static String HTTP_STATUS_LINE;
  public static String MAIL_MESSAGE_COUNT;
  public static String SMTP_NOOP;
  public static String DBMS_NAME;
  public static String DBMS_VERSION;
  public static String JDBC_NAME;
  public static String JDBC_VERSION;
  public static String JDBC_MAJOR_VERSION;
  public static String JDBC_MINOR_VERSION;
  public static String JDBC_URL;
  public static String NOTES_VERSION;
  public static String NOTES_USER_NAME;

  static
  {
    // If the bundle or a key is missing, this throws, and the class cannot be initialized or used.
    load();
  }

  /**
   * #load()
   * リソースファイルをロードして変数に割り当てる
   */
  public synchronized static void load(){
    // The lookup uses the default locale, so calling load after changing it picks the matching
    // translation. Keys r1 to r13 map in order to the fields.
    ResourceBundle resource = ResourceBundle.getBundle("com.pelvonia.asteria.connection.resource.ui");
    FTP_DIR = resource.getString("r1");
    HTTP_STATUS_LINE = resource.getString("r2");
    MAIL_MESSAGE_COUNT = resource.getString("r3");
    SMTP_NOOP = resource.getString("r4");
    DBMS_NAME = resource.getString("r5");
    DBMS_VERSION = resource.getString("r6");
    JDBC_NAME = resource.getString("r7");
    JDBC_VERSION = resource.getString("r8");
    JDBC_MAJOR_VERSION = resource.getString("r9");
    JDBC_MINOR_VERSION = resource.getString("r10");
    JDBC_URL = resource.getString("r11");
    NOTES_VERSION = resource.getString("r12");
    NOTES_USER_NAME = resource.getString("r13");
  }

}
