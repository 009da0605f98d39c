/*
 * Holds display label strings for FTP, HTTP, mail, SMTP, DBMS and JDBC, Notes and kintone in
 * public static fields, filled from the "ui" bundle under keys r1 through r14. A static
 * initializer calls load when the class is first used, so the fields are set before any access.
 * Calling load again re-reads the bundle under the current default locale and overwrites each
 * field.
 */
package com.pelvonia.asteria.connection.resource;

import java.util.ResourceBundle;

public class UI {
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
    
    public static String KINTONE_APP_COUNT;

    static {
        load();
    }

    /**
     * Synchronized so that two reloads cannot interleave their assignments. A missing key makes
     * getString throw MissingResourceException, and fields assigned before that point keep their
     * new values while later fields keep their old ones.
     */
    public static synchronized void load() {
        ResourceBundle r = ResourceBundle.getBundle("com.pelvonia.asteria.connection.resource.ui");
        FTP_DIR = r.getString("r1");
        HTTP_STATUS_LINE = r.getString("r2");
        MAIL_MESSAGE_COUNT = r.getString("r3");
        SMTP_NOOP = r.getString("r4");

        DBMS_NAME = r.getString("r5");
        DBMS_VERSION = r.getString("r6");
        JDBC_NAME = r.getString("r7");
        JDBC_VERSION = r.getString("r8");
        JDBC_MAJOR_VERSION = r.getString("r9");
        JDBC_MINOR_VERSION = r.getString("r10");
        JDBC_URL = r.getString("r11");

        NOTES_VERSION = r.getString("r12");
        NOTES_USER_NAME = r.getString("r13");
        
        KINTONE_APP_COUNT = r.getString("r14");
    }
}
