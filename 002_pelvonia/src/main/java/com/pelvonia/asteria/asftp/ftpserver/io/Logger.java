package com.pelvonia.asteria.asftp.ftpserver.io;

/**
 * Logger of the FTP server. Levels are 0 debug, 1 info, 2 warning and 3 error; a subclass writes
 * the lines in _write.
 */
public abstract class Logger {

    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_INFO  = 1;
    public static final int LEVEL_WARN  = 2;
    public static final int LEVEL_ERROR = 3;

    public void debug(String message) {
        _write(LEVEL_DEBUG, message);
    }

    public void info(String message) {
        _write(LEVEL_INFO, message);
    }

    public void warn(String message) {
        _write(LEVEL_WARN, message);
    }

    public void error(String message) {
        _write(LEVEL_ERROR, message);
    }

    /**
     * The stack trace follows the message on the error level.
     */
    public void error(Throwable th) {
        java.io.StringWriter sw = new java.io.StringWriter();
        th.printStackTrace(new java.io.PrintWriter(sw));
        _write(LEVEL_ERROR, sw.toString());
    }

    public abstract void _write(int level, String message);

    public abstract void dispose();
}
