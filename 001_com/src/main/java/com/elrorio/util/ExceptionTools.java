/*
 * Helpers that turn a Throwable into text or into an IOException. stackTraceOf captures
 * printStackTrace output as a string, and messageOf and ioException fall back to toString when the
 * message is null.
 */
package com.elrorio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionTools {

    public static String stackTraceOf(Throwable e) {
        StringWriter buf = new StringWriter();
        e.printStackTrace(new PrintWriter(buf));
        return buf.toString();
    }

    public static IOException ioException(Throwable e) {
        return e instanceof IOException ? (IOException) e : new IOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    public static String messageOf(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private ExceptionTools() {
    }
}
