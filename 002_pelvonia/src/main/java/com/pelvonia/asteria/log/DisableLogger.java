/*
 * Wraps a Logger and forwards every logging call to it, but drops each call that carries an
 * integer code found in a set of disabled codes. Calls made with only a message string or a
 * Throwable, and the is*Enabled checks, are never filtered. The disabled set is shared state:
 * addDisableMessage and removeDisableMessage change it, and every coded call reads it through
 * isEnableCode, all while holding the set itself as the lock. The two-argument constructor copies
 * a given set, so a new instance can start with another's disabled codes without sharing later
 * edits.
 */
package com.pelvonia.asteria.log;

import java.util.HashSet;
import java.util.Set;

/**
 *    DisableLogger</br>
 *    특정 코드의 로그를 출력하지 않도록 할 수 있는 로거
 */
public class DisableLogger implements ILogger {

    /**
     * Every call is delegated here, so a null logger makes the first logging call throw
     * NullPointerException.
     */
    private Logger _logger = null;
    /**
     * Holds boxed Integer codes and also serves as the lock object; when a parent set is given,
     * the constructor replaces it with a clone before the instance is returned.
     */
    private Set _disableset = new HashSet(1);

    public DisableLogger(Logger logger) {
        // Passing null keeps the fresh empty set, so every code starts enabled.
        this(logger, null);
    }

    public DisableLogger(Logger logger, Set parentset) {
        _logger = logger;

        if (parentset != null) {
            // The cast means a parent set that is not a HashSet throws ClassCastException; cloning
            // gives an independent copy, so adding or removing codes on either instance later
            // leaves the other unchanged.
            _disableset = (Set)((HashSet)parentset).clone();
        }
    }

    public Logger getLogger() {
        return _logger;
    }

    public Set getDisableSet() {
        // This returns the live set, not a copy, so outside changes take effect at once and should
        // synchronize on the set as the methods here do.
        return _disableset;
    }

    /**
     * The code is boxed to match the Integer elements; adding a code already present changes
     * nothing. For example, after addDisableMessage(100), warn(100) is dropped while warn(101) is
     * still logged.
     */
    public void addDisableMessage(int code) {
        synchronized (_disableset) {
            _disableset.add(new Integer(code));
        }
    }

    /**
     * Removing a code that was never added leaves the set as it was.
     */
    public void removeDisableMessage(int code) {
        synchronized (_disableset) {
            _disableset.remove(new Integer(code));
        }
    }

    public void info(String m) {
        // Plain string messages have no code, so the disabled set never applies to them.
        _logger.info(m);
    }


    public void info(String m, Throwable t) {
        _logger.info(m, t);
    }


    public void info(int code) {
        // All coded overloads, whatever their level or extra arguments, share this same gate
        // before delegating.
        if (isEnableCode(code)) {
            _logger.info(code);
        }
    }


    public void info(int code, Throwable t) {
        if (isEnableCode(code)) {
            _logger.info(code, t);
        }
    }


    public void info(int code, Object o) {
        if (isEnableCode(code)) {
            _logger.info(code, o);
        }
    }


    public void info(int code, Object o, Throwable t) {
        if (isEnableCode(code)) {
            _logger.info(code, o, t);
        }
    }


    public void warn(String m) {
        _logger.warn(m);
    }


    public void warn(String m, Throwable t) {
        _logger.warn(m, t);
    }


    public void warn(int code) {
        if (isEnableCode(code)) {
            _logger.warn(code);
        }
    }


    public void warn(int code, Throwable t) {
        if (isEnableCode(code)) {
            _logger.warn(code, t);
        }
    }


    public void warn(int code, Object o) {
        if (isEnableCode(code)) {
            _logger.warn(code, o);
        }
    }


    public void warn(int code, Object o, Throwable t) {
        if (isEnableCode(code)) {
            _logger.warn(code, o, t);
        }
    }


    public void error(String m) {
        _logger.error(m);
    }


    public void error(String m, Throwable t) {
        _logger.error(m, t);
    }


    public void error(int code) {
        if (isEnableCode(code)) {
            _logger.error(code);
        }
    }


    public void error(int code, Throwable t) {
        if (isEnableCode(code)) {
            _logger.error(code, t);
        }
    }


    public void error(int code, Object o) {
        if (isEnableCode(code)) {
            _logger.error(code, o);
        }
    }


    public void error(int code, Object o, Throwable t) {
        if (isEnableCode(code)) {
            _logger.error(code, o, t);
        }
    }


    public void fatal(String m) {
        _logger.fatal(m);
    }


    public void fatal(String m, Throwable t) {
        _logger.fatal(m, t);
    }


    public void fatal(int code) {
        if (isEnableCode(code)) {
            _logger.fatal(code);
        }
    }


    public void fatal(int code, Throwable t) {
        if (isEnableCode(code)) {
            _logger.fatal(code, t);
        }
    }


    public void fatal(int code, Object o) {
        if (isEnableCode(code)) {
            _logger.fatal(code, o);
        }
    }


    public void fatal(int code, Object o, Throwable t) {
        if (isEnableCode(code)) {
            _logger.fatal(code, o, t);
        }
    }


    public void debug(String m) {
        _logger.debug(m);
    }


    public void debug(String m, Throwable t) {
        _logger.debug(m, t);
    }


    public void debug(int code) {
        if (isEnableCode(code)) {
            _logger.debug(code);
        }
    }


    public void debug(int code, Throwable t) {
        if (isEnableCode(code)) {
            _logger.debug(code, t);
        }
    }


    public void debug(int code, Object o) {
        if (isEnableCode(code)) {
            _logger.debug(code, o);
        }
    }


    public void debug(int code, Object o, Throwable t) {
        if (isEnableCode(code)) {
            _logger.debug(code, o, t);
        }
    }


    public boolean isInfoEnabled() {
        // The level checks come straight from the wrapped logger and ignore the disabled set, so
        // this can return true while a particular code is still suppressed.
        return _logger.isInfoEnabled();
    }


    public boolean isWarnEnabled() {
        return _logger.isWarnEnabled();
    }


    public boolean isErrorEnabled() {
        return _logger.isErrorEnabled();
    }


    public boolean isFatalEnabled() {
        return _logger.isFatalEnabled();
    }


    public boolean isDebugEnabled() {
        return _logger.isDebugEnabled();
    }


    /**
     * Overloads with two or three message arguments are filtered by code exactly like the
     * single-argument forms.
     */
    public void info(int code, Object o1, Object o2) {
        if (isEnableCode(code)) {
            _logger.info(code, o1, o2);
        }
    }


    public void info(int code, Object o1, Object o2, Object o3) {
        if (isEnableCode(code)) {
            _logger.info(code, o1, o2, o3);
        }
    }


    public void info(Throwable t) {
        // Throwable-only calls carry no code and always pass through.
        _logger.info(t);
    }


    public void warn(int code, Object o1, Object o2) {
        if (isEnableCode(code)) {
            _logger.warn(code, o1, o2);
        }
    }


    public void warn(int code, Object o1, Object o2, Object o3) {
        if (isEnableCode(code)) {
            _logger.warn(code, o1, o2, o3);
        }
    }


    public void warn(Throwable t) {
        _logger.warn(t);
    }


    public void error(int code, Object o1, Object o2) {
        if (isEnableCode(code)) {
            _logger.error(code, o1, o2);
        }
    }


    public void error(int code, Object o1, Object o2, Object o3) {
        if (isEnableCode(code)) {
            _logger.error(code, o1, o2, o3);
        }
    }


    public void error(Throwable t) {
        _logger.error(t);
    }


    public void fatal(int code, Object o1, Object o2) {
        if (isEnableCode(code)) {
            _logger.fatal(code, o1, o2);
        }
    }


    public void fatal(int code, Object o1, Object o2, Object o3) {
        if (isEnableCode(code)) {
            _logger.fatal(code, o1, o2, o3);
        }
    }


    public void fatal(Throwable t) {
        _logger.fatal(t);
    }


    public void debug(int code, Object o1, Object o2) {
        if (isEnableCode(code)) {
            _logger.debug(code, o1, o2);
        }
    }


    public void debug(int code, Object o1, Object o2, Object o3) {
        if (isEnableCode(code)) {
            _logger.debug(code, o1, o2, o3);
        }
    }


    public void debug(Throwable t) {
        _logger.debug(t);
    }


    /**
     * Returns true when the code may be logged; the check runs while holding the set's lock, so it
     * does not overlap an add or remove.
     */
    private boolean isEnableCode(int code) {
        synchronized (_disableset) {
            // An empty set enables every code, which skips boxing and the lookup in the common
            // case of nothing disabled.
            if (_disableset.isEmpty()) {
                return true;
            } else {
                // Equality of boxed Integers is by value, so a new Integer(code) matches the
                // instance stored by addDisableMessage.
                return !_disableset.contains(new Integer(code));
            }
        }
    }
}
