package com.pelvonia.asteria.logsetting;

import com.pelvonia.asteria.connection.AbstractConnection;
import com.pelvonia.asteria.connection.ConnectionContext;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.TestResult;

/**
 * class of LogSetting
 *
 */
public class LogSetting extends AbstractConnection {
    /**
     * Constructor
     * @param entry
     */
    public LogSetting(ConnectionEntry entry) {
        // This connection type is only a carrier for log settings, so every lifecycle step below
        // does nothing.
        super(entry);
    }

    /**
     * do open operation
     */
    public void open() throws ConnectionException {
        // do nothing
    }

    /**
     * do close operation
     */
    public void close() throws ConnectionException {
        // do nothing
    }

    /**
     * check connection still alive
     * @return always true
     */
    public boolean isAlive() {
        // do nothing
        return true;
    }

    /**
     * do init operation
     */
    public void init(ConnectionContext context) throws ConnectionException {
        // do nothing
    }

    /**
     * do term operation
     */
    public void term(ConnectionContext context) throws ConnectionException {
        // do nothing
    }

    /**
     * do commit operation
     */
    public void commit(ConnectionContext context) throws ConnectionException {
        // do nothing
    }

    /**
     * do rollback operation
     */
    public void rollback(ConnectionContext context) throws ConnectionException {
    }

    /**
     * do reset operation
     * @param context
     * @throws ConnectionException
     */
    public void reset(ConnectionContext context) throws ConnectionException {
        // do nothing
    }

    /**
     * test connection
     */
    public TestResult test() {
        // do nothing
        return new TestResult(true);
    }
}
