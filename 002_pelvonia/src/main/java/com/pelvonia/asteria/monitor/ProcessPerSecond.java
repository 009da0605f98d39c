/*
 * Base for tasks that are blocked while a dontsend.txt file exists in a given directory, and that
 * log through an optional Logger which may be null. Subclasses call permission before doing work,
 * and the logging helpers do nothing when no logger is set.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.log.Logger;

import java.io.File;

/**
 * dontsend.txt 파일이 존재하면 실행을 막는다.
 */
public abstract class ProcessPerSecond {

    private static final String EXIST_CHECK_FILE_NAME = "dontsend.txt";
    private File _file = null;
    private boolean _enableErrorLog = true;
    protected Logger _logger = null;

    public ProcessPerSecond() {
    }

    public ProcessPerSecond(String checkFileDirectory, Logger logger,
                            boolean enableErrorLog) {
        _file = new File(checkFileDirectory, EXIST_CHECK_FILE_NAME);
        _logger = logger;
        _enableErrorLog = enableErrorLog;
    }

    /**
     * 실행여부를 결정한다.
     * @return <code>boolean</code>
     */
    protected boolean permission() {
        if (_file == null) {
            // With the no-argument constructor no file is set, so running is always allowed.
            return true;
        }
        return !_file.exists();
    }

    public void setLogger(Logger logger) {
        _logger = logger;
    }

    protected void debug(String msg) {
        if (_logger != null) {
            _logger.debug(msg);
        }
    }

    protected void debug(String msg, Throwable t) {
        if (_logger != null) {
            _logger.debug(msg, t);
        }
    }
    
    protected void warn(String msg) {
        if (_logger != null) {
            _logger.warn(msg);
        }
    }

    protected void error(String msg, Throwable t) {
        if (_logger != null) {
            // When error logging is disabled, errors are downgraded to debug level instead of
            // being dropped.
            if (_enableErrorLog) {
                _logger.error(msg, t);
            } else {
                _logger.debug(msg, t);
            }
        }
    }

    protected boolean enableErrorLog() {
        return _enableErrorLog;
    }
}
