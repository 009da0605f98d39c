package com.pelvonia.asteria.flowservice.rest.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatters for HTTP headers. SimpleDateFormat is not thread-safe, so callers keep one
 * instance per thread.
 */
public class DateFormat {

    private final SimpleDateFormat _rfc1123;

    public DateFormat() {
        // RFC 1123 dates are in English and always in GMT, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
        _rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        _rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public SimpleDateFormat getRFC1123Formatter() {
        return _rfc1123;
    }
}
