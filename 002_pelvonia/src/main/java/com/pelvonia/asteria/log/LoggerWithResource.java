/*
 * Wraps a logger obtained from the platform's log factory and adds logging by message code. Each
 * numbered overload looks up the message text through the MessageFormat given at construction,
 * fills in up to three arguments and writes the result at the matching level. Numbered calls first
 * check that the level is enabled, so no text is formatted for a level that would be dropped.
 * Plain-string and Throwable calls go straight to the wrapped logger. The single-argument numbered
 * overloads also accept an Object[] and spread its elements over the two- and three-argument
 * forms.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.asteria.util.resource.MessageFormat;
import com.pelvonia.log.Level;

public class LoggerWithResource implements ILogger {
    /**
     * Supplies the message text for every numbered call and every format method; it is fixed at
     * construction.
     */
    private MessageFormat _mf = null;
    /**
     * Target of every write and every level check; either setCategory overload replaces it, and
     * later calls use the new logger.
     */
    private com.pelvonia.log.Logger _category = null;

    public LoggerWithResource(
        String prefix,
        MessageFormat mf
    ) {
        // The prefix is used as the category name for the factory lookup.
        _category =
            com.pelvonia.log.Logger.getLogger(prefix, ALogger.getFactory());
        _mf = mf;
    }

    /**
     * Looks up a new logger by name through the same factory the constructor uses.
     */
    public void setCategory(String category) {
        _category =
            com.pelvonia.log.Logger.getLogger(category, ALogger.getFactory());
    }

    /**
     * The given logger is used as is, without going through the factory.
     */
    public void setCategory(com.pelvonia.log.Logger logger) {
        _category = logger;
    }

    public com.pelvonia.log.Logger getWrappedLogger() {
        return _category;
    }

    public void info(String m) {
        _category.info(m);
    }

    /**
     * Formats only after isInfoEnabled passes, so a disabled level costs no message lookup.
     */
    public void info(int code) {
        if (isInfoEnabled()) {
            String m = _mf.format(code);
            _category.info(m);
        }
    }

    public void info(int code, Object o1) {
        if (isInfoEnabled()) {
            // An Object[] argument is spread out: an empty array becomes the no-argument form, one
            // element is unwrapped, two go to the two-argument form, and three or more go to the
            // three-argument form. Any element past the third is dropped, so {"a","b","c","d"}
            // logs as if called with "a","b","c".
            if (o1 instanceof Object[]) {
                Object[] args = (Object[]) o1;
                switch (args.length) {
                case 0:
                    info(code);
                    return;
                case 1:
                    o1 = args[0];
                    break;
                case 2:
                    info(code, args[0], args[1]);
                    return;
                default:
                    info(code, args[0], args[1], args[2]);
                    return;
                }
            }
            String m = _mf.format(code, o1);
            _category.info(m);
        }
    }

    public void info(int code, Object o1, Object o2) {
        if (isInfoEnabled()) {
            String m = _mf.format(code, o1, o2);
            _category.info(m);
        }
    }

    public void info(int code, Object o1, Object o2, Object o3) {
        if (isInfoEnabled()) {
            String m = _mf.format(code, o1, o2, o3);
            _category.info(m);
        }
    }

    public void info(Throwable t) {
        // The throwable's own message becomes the log text, and the throwable is passed along with
        // it.
        _category.info(t.getMessage(), t);
    }

    public void info(String m, Throwable t) {
        _category.info(m, t);
    }

    /**
     * The cast selects the Object overload, so the throwable becomes the first format argument and
     * is rendered through the message text rather than handed to the logger as a throwable.
     */
    public void info(int code, Throwable t) {
        info(code, (Object) t);
    }

    public void info(int code, Object o, Throwable t) {
        // Routes to the two-argument form, with the throwable as the second format argument.
        info(code, o, (Object) t);
    }

    public void warn(String m) {
        _category.warn(m);
    }

    public void warn(int code) {
        if (isWarnEnabled()) {
            String m = _mf.format(code);
            _category.warn(m);
        }
    }

    public void warn(int code, Object o1) {
        if (isWarnEnabled()) {
            // Same Object[] spreading as the info overload, guarded by the warn level.
            if (o1 instanceof Object[]) {
                Object[] args = (Object[]) o1;
                switch (args.length) {
                case 0:
                    warn(code);
                    return;
                case 1:
                    o1 = args[0];
                    break;
                case 2:
                    warn(code, args[0], args[1]);
                    return;
                default:
                    warn(code, args[0], args[1], args[2]);
                    return;
                }
            }
            String m = _mf.format(code, o1);
            _category.warn(m);
        }
    }

    public void warn(int code, Object o1, Object o2) {
        if (isWarnEnabled()) {
            String m = _mf.format(code, o1, o2);
            _category.warn(m);
        }
    }

    public void warn(int code, Object o1, Object o2, Object o3) {
        if (isWarnEnabled()) {
            String m = _mf.format(code, o1, o2, o3);
            _category.warn(m);
        }
    }

    public void warn(Throwable t) {
        _category.warn(t.getMessage(), t);
    }

    public void warn(String m, Throwable t) {
        _category.warn(m, t);
    }

    /**
     * As with info, the throwable is used here as a format argument.
     */
    public void warn(int code, Throwable t) {
        warn(code, (Object) t);
    }

    public void warn(int code, Object o, Throwable t) {
        warn(code, o, (Object) t);
    }

    public void error(String m) {
        _category.error(m);
    }

    public void error(int code) {
        if (isErrorEnabled()) {
            String m = _mf.format(code);
            _category.error(m);
        }
    }

    public void error(int code, Object o1) {
        if (isErrorEnabled()) {
            // Same Object[] spreading as the info overload, guarded by the error level.
            if (o1 instanceof Object[]) {
                Object[] args = (Object[]) o1;
                switch (args.length) {
                case 0:
                    error(code);
                    return;
                case 1:
                    o1 = args[0];
                    break;
                case 2:
                    error(code, args[0], args[1]);
                    return;
                default:
                    error(code, args[0], args[1], args[2]);
                    return;
                }
            }
            String m = _mf.format(code, o1);
            _category.error(m);
        }
    }

    public void error(int code, Object o1, Object o2) {
        if (isErrorEnabled()) {
            String m = _mf.format(code, o1, o2);
            _category.error(m);
        }
    }

    public void error(int code, Object o1, Object o2, Object o3) {
        if (isErrorEnabled()) {
            String m = _mf.format(code, o1, o2, o3);
            _category.error(m);
        }
    }

    public void error(Throwable t) {
        _category.error(t.getMessage(), t);
    }

    public void error(String m, Throwable t) {
        _category.error(m, t);
    }

    /**
     * The throwable becomes the first format argument of the error message.
     */
    public void error(int code, Throwable t) {
        error(code, (Object) t);
    }

    public void error(int code, Object o, Throwable t) {
        error(code, o, (Object) t);
    }

    public void fatal(String m) {
        _category.fatal(m);
    }

    public void fatal(int code) {
        if (isFatalEnabled()) {
            String m = _mf.format(code);
            _category.fatal(m);
        }
    }

    public void fatal(int code, Object o1) {
        if (isFatalEnabled()) {
            // Same Object[] spreading as the info overload, guarded by the fatal level.
            if (o1 instanceof Object[]) {
                Object[] args = (Object[]) o1;
                switch (args.length) {
                case 0:
                    fatal(code);
                    return;
                case 1:
                    o1 = args[0];
                    break;
                case 2:
                    fatal(code, args[0], args[1]);
                    return;
                default:
                    fatal(code, args[0], args[1], args[2]);
                    return;
                }
            }
            String m = _mf.format(code, o1);
            _category.fatal(m);
        }
    }

    public void fatal(int code, Object o1, Object o2) {
        if (isFatalEnabled()) {
            String m = _mf.format(code, o1, o2);
            _category.fatal(m);
        }
    }

    public void fatal(int code, Object o1, Object o2, Object o3) {
        if (isFatalEnabled()) {
            String m = _mf.format(code, o1, o2, o3);
            _category.fatal(m);
        }
    }

    public void fatal(Throwable t) {
        _category.fatal(t.getMessage(), t);
    }

    public void fatal(String m, Throwable t) {
        _category.fatal(m, t);
    }

    public void fatal(int code, Throwable t) {
        fatal(code, (Object) t);
    }

    public void fatal(int code, Object o, Throwable t) {
        fatal(code, o, (Object) t);
    }

    public void debug(String m) {
        _category.debug(m);
    }

    public void debug(int code) {
        if (isDebugEnabled()) {
            String m = _mf.format(code);
            _category.debug(m);
        }
    }

    public void debug(int code, Object o1) {
        if (isDebugEnabled()) {
            // Same Object[] spreading as the info overload, guarded by the debug level.
            if (o1 instanceof Object[]) {
                Object[] args = (Object[]) o1;
                switch (args.length) {
                case 0:
                    debug(code);
                    return;
                case 1:
                    o1 = args[0];
                    break;
                case 2:
                    debug(code, args[0], args[1]);
                    return;
                default:
                    debug(code, args[0], args[1], args[2]);
                    return;
                }
            }
            String m = _mf.format(code, o1);
            _category.debug(m);
        }
    }

    public void debug(int code, Object o1, Object o2) {
        if (isDebugEnabled()) {
            String m = _mf.format(code, o1, o2);
            _category.debug(m);
        }
    }

    public void debug(int code, Object o1, Object o2, Object o3) {
        if (isDebugEnabled()) {
            String m = _mf.format(code, o1, o2, o3);
            _category.debug(m);
        }
    }

    public void debug(Throwable t) {
        _category.debug(t.getMessage(), t);
    }

    public void debug(String m, Throwable t) {
        _category.debug(m, t);
    }

    /**
     * The throwable becomes the first format argument of the debug message.
     */
    public void debug(int code, Throwable t) {
        debug(code, (Object) t);
    }

    public void debug(int code, Object o, Throwable t) {
        debug(code, o, (Object) t);
    }

    public boolean isInfoEnabled() {
        return _category.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        // Warn, error and fatal checks go through isEnabledFor with a Level, while info and debug
        // use the wrapped logger's own checks.
        return _category.isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() {
        return _category.isEnabledFor(Level.ERROR);
    }

    public boolean isFatalEnabled() {
        return _category.isEnabledFor(Level.FATAL);
    }

    public boolean isDebugEnabled() {
        return _category.isDebugEnabled();
    }

    /**
     * Unlike the numbered log calls, the format methods apply no level check and always fill all
     * three argument slots, passing null for unused ones.
     */
    public String format(int code) {
        return _mf.format(code, null, null, null);
    }

    public String format(int code, Object o1) {
        return _mf.format(code, o1, null, null);
    }

    public String format(int code, Object o1, Object o2) {
        return _mf.format(code, o1, o2, null);
    }

    public String format(int code, Object o1, Object o2, Object o3) {
        return _mf.format(code, o1, o2, o3);
    }
}
