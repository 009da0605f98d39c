/*
 * Adapts the framework Logger for HTTP work by putting the client's remote address, taken from the
 * HttpRequest, in front of every message. Each of the info, warn, error, fatal and debug families
 * has six overloads: a literal string, or a message code with an optional argument, each with or
 * without a Throwable. Every overload first checks the general enable flag and then its level
 * flag, so nothing is formatted when that level is off. The text is then built by one of the two
 * getMessage helpers and passed to the matching Logger method.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.log.MessageFile;

class HttpLogger extends Logger {
    HttpLogger(String category) throws LogException {
	super(category);
    }

    HttpLogger(String category, String messagefile) throws LogException {
	super(category, messagefile);
    }

    /**
     * Literal-text form: the string is logged as given, after the address prefix.
     */
    void info(HttpRequest request, String m) {
	if(!isEnable() || !isInfoEnabled()) { return; }
	super.info(getMessage(request, m));
    }

    void info(HttpRequest request, String m, Throwable t) {
	if(!isEnable() || !isInfoEnabled()) { return; }
	super.info(getMessage(request, m), t);
    }

    /**
     * Coded form without an argument: the code is looked up in the message file, and null is
     * passed as the format argument.
     */
    void info(HttpRequest request, int code) {
	if(!isEnable() || !isInfoEnabled()) { return; }
	super.info(getMessage(request, code, null));
    }

    void info(HttpRequest request, int code, Throwable t) {
	if(!isEnable() || !isInfoEnabled()) { return; }
	super.info(getMessage(request, code, null), t);
    }

    /**
     * Coded form: the argument o goes to the message file's format string for this code.
     */
    void info(HttpRequest request, int code, Object o) {
	if(!isEnable() || !isInfoEnabled()) { return; }
	super.info(getMessage(request, code, o));
    }

    void info(HttpRequest request, int code, Object o, Throwable t) {
	if(!isEnable() || !isInfoEnabled()) { return; }
	super.info(getMessage(request, code, o), t);
    }

    /**
     * Warn-level counterparts of the info overloads above, with the same six argument shapes and
     * the same gating.
     */
    void warn(HttpRequest request, String m) {
	if(!isEnable() || !isWarnEnabled()) { return; }
	super.warn(getMessage(request, m));
    }

    void warn(HttpRequest request, String m, Throwable t) {
	if(!isEnable() || !isWarnEnabled()) { return; }
	super.warn(getMessage(request, m), t);
    }

    void warn(HttpRequest request, int code) {
	if(!isEnable() || !isWarnEnabled()) { return; }
	super.warn(getMessage(request, code, null));
    }

    void warn(HttpRequest request, int code, Throwable t) {
	if(!isEnable() || !isWarnEnabled()) { return; }
	super.warn(getMessage(request, code, null), t);
    }

    void warn(HttpRequest request, int code, Object o) {
	if(!isEnable() || !isWarnEnabled()) { return; }
	super.warn(getMessage(request, code, o));
    }

    void warn(HttpRequest request, int code, Object o, Throwable t) {
	if(!isEnable() || !isWarnEnabled()) { return; }
	super.warn(getMessage(request, code, o), t);
    }

    /**
     * Error-level counterparts, with the same six argument shapes and gating as info and warn.
     */
    void error(HttpRequest request, String m) {
	if(!isEnable() || !isErrorEnabled()) { return; }
	super.error(getMessage(request, m));
    }

    void error(HttpRequest request, String m, Throwable t) {
	if(!isEnable() || !isErrorEnabled()) { return; }
	super.error(getMessage(request, m), t);
    }

    void error(HttpRequest request, int code) {
	if(!isEnable() || !isErrorEnabled()) { return; }
	super.error(getMessage(request, code, null));
    }

    void error(HttpRequest request, int code, Throwable t) {
	if(!isEnable() || !isErrorEnabled()) { return; }
	super.error(getMessage(request, code, null), t);
    }

    void error(HttpRequest request, int code, Object o) {
	if(!isEnable() || !isErrorEnabled()) { return; }
	super.error(getMessage(request, code, o));
    }

    void error(HttpRequest request, int code, Object o, Throwable t) {
	if(!isEnable() || !isErrorEnabled()) { return; }
	super.error(getMessage(request, code, o), t);
    }

    void fatal(HttpRequest request, String m) {
	if(!isEnable() || !isFatalEnabled()) { return; }
	super.fatal(getMessage(request, m));
    }

    void fatal(HttpRequest request, String m, Throwable t) {
	if(!isEnable() || !isFatalEnabled()) { return; }
	super.fatal(getMessage(request, m), t);
    }

    void fatal(HttpRequest request, int code) {
	if(!isEnable() || !isFatalEnabled()) { return; }
	super.fatal(getMessage(request, code, null));
    }

    void fatal(HttpRequest request, int code, Throwable t) {
	if(!isEnable() || !isFatalEnabled()) { return; }
	super.fatal(getMessage(request, code, null), t);
    }

    void fatal(HttpRequest request, int code, Object o) {
	if(!isEnable() || !isFatalEnabled()) { return; }
	super.fatal(getMessage(request, code, o));
    }

    void fatal(HttpRequest request, int code, Object o, Throwable t) {
	if(!isEnable() || !isFatalEnabled()) { return; }
	super.fatal(getMessage(request, code, o), t);
    }

    void debug(HttpRequest request, String m) {
	if(!isEnable() || !isDebugEnabled()) { return; }
	super.debug(getMessage(request, m));
    }

    void debug(HttpRequest request, String m, Throwable t) {
	if(!isEnable() || !isDebugEnabled()) { return; }
	super.debug(getMessage(request, m), t);
    }

    void debug(HttpRequest request, int code) {
	if(!isEnable() || !isDebugEnabled()) { return; }
	super.debug(getMessage(request, code, null));
    }

    void debug(HttpRequest request, int code, Throwable t) {
	if(!isEnable() || !isDebugEnabled()) { return; }
	super.debug(getMessage(request, code, null), t);
    }

    void debug(HttpRequest request, int code, Object o) {
	if(!isEnable() || !isDebugEnabled()) { return; }
	super.debug(getMessage(request, code, o));
    }

    void debug(HttpRequest request, int code, Object o, Throwable t) {
	if(!isEnable() || !isDebugEnabled()) { return; }
	super.debug(getMessage(request, code, o), t);
    }

    /**
     * Joins the header text, the bracketed remote address and the formatted message: header "H",
     * address "addr" and message "m" give "H[addr] m". The extra 18 only sets the starting
     * capacity for the brackets and the address, and the StringBuilder grows if more is needed.
     */
    private String getMessage(HttpRequest request, int code, Object o) {
	MessageFile mf = getMessageResource();
	String h = mf.getHeaderMessage(code);
	String m = mf.getFormatString(code, o);
	return new StringBuilder(h.length() + m.length() + 18)
	    .append(h).append('[')
	    .append(request.getRemoteAddr())
	    .append("] ").append(m)
	    .toString();
    }

    /**
     * Static variant with no message-file lookup, so message "m" from address "addr" becomes
     * "[addr] m".
     */
    private static String getMessage(HttpRequest request, String m) {
	return new StringBuilder(m.length() + 18)
	    .append('[').append(request.getRemoteAddr()).append("] ").append(m)
	    .toString();
    }
}
