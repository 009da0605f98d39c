/*
 * Adapts the ILogger interface to an ExecuteContext. Each level (debug, error, fatal, info, warn)
 * has six overloads that take a message string or a numeric id, with an optional argument and
 * throwable. Each overload passes its arguments unchanged to the context method of the same level,
 * with debug calls going to debugInfo. The isXxxEnabled checks are answered by the context as
 * well, so this class keeps no state of its own beyond the context.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.log.ILogger;

public class PDFRendererLogger implements ILogger {

    /**
     * Set only in the constructor and used by every method.
     */
    private ExecuteContext _executeContext;

    public PDFRendererLogger(ExecuteContext executeContext) {
        // A null context is rejected here, so the failure surfaces when the logger is built rather
        // than on the first log call.
        if (executeContext == null) throw new IllegalArgumentException();
        this._executeContext = executeContext;
    }

    /**
     * Debug output goes to the context's debugInfo; whether anything is written is left to the
     * context, whose answer isDebugEnabled also reports.
     */
    @Override
    public void debug(String message) {
        this._executeContext.debugInfo(message);
    }

    @Override
    public void debug(int id) {
        this._executeContext.debugInfo(id);
    }

    @Override
    public void debug(String message, Throwable t) {
        this._executeContext.debugInfo(message, t);
    }

    @Override
    public void debug(int id, Throwable t) {
        this._executeContext.debugInfo(id, t);
    }

    /**
     * The id and argument are passed on as they are; no message text is built in this class.
     */
    @Override
    public void debug(int id, Object arg0) {
        this._executeContext.debugInfo(id, arg0);
    }

    @Override
    public void debug(int id, Object arg0, Throwable t) {
        this._executeContext.debugInfo(id, arg0, t);
    }

    @Override
    public void error(String message) {
        this._executeContext.error(message);
    }

    @Override
    public void error(int id) {
        this._executeContext.error(id);
    }

    @Override
    public void error(String message, Throwable t) {
        this._executeContext.error(message, t);
    }

    @Override
    public void error(int id, Throwable t) {
        this._executeContext.error(id, t);
    }

    @Override
    public void error(int id, Object arg0) {
        this._executeContext.error(id, arg0);
    }

    @Override
    public void error(int id, Object arg0, Throwable t) {
        this._executeContext.error(id, arg0, t);
    }

    @Override
    public void fatal(String message) {
        this._executeContext.fatal(message);
    }

    @Override
    public void fatal(int id) {
        this._executeContext.fatal(id);
    }

    @Override
    public void fatal(String message, Throwable t) {
        this._executeContext.fatal(message, t);
    }

    @Override
    public void fatal(int id, Throwable t) {
        this._executeContext.fatal(id, t);
    }

    @Override
    public void fatal(int id, Object arg0) {
        this._executeContext.fatal(id, arg0);
    }

    @Override
    public void fatal(int id, Object arg0, Throwable t) {
        this._executeContext.fatal(id, arg0, t);
    }

    @Override
    public void info(String message) {
        this._executeContext.info(message);
    }

    @Override
    public void info(int id) {
        this._executeContext.info(id);
    }

    @Override
    public void info(String message, Throwable t) {
        this._executeContext.info(message, t);
    }

    @Override
    public void info(int id, Throwable t) {
        this._executeContext.info(id, t);
    }

    @Override
    public void info(int id, Object arg0) {
        this._executeContext.info(id, arg0);
    }

    @Override
    public void info(int id, Object arg0, Throwable t) {
        this._executeContext.info(id, arg0, t);
    }

    /**
     * Callers can test this before building costly debug messages; the answer comes straight from
     * the context.
     */
    @Override
    public boolean isDebugEnabled() {
        return this._executeContext.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return this._executeContext.isErrorEnabled();
    }

    @Override
    public boolean isFatalEnabled() {
        return this._executeContext.isFatalEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return this._executeContext.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return this._executeContext.isWarnEnabled();
    }

    @Override
    public void warn(String message) {
        this._executeContext.warn(message);
    }

    @Override
    public void warn(int id) {
        this._executeContext.warn(id);
    }

    @Override
    public void warn(String message, Throwable t) {
        this._executeContext.warn(message, t);
    }

    @Override
    public void warn(int id, Throwable t) {
        this._executeContext.warn(id, t);
    }

    @Override
    public void warn(int id, Object arg0) {
        this._executeContext.warn(id, arg0);
    }

    @Override
    public void warn(int id, Object arg0, Throwable t) {
        this._executeContext.warn(id, arg0, t);
    }

}
