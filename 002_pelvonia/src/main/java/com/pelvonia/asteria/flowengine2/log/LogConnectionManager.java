/*
 * Connection manager for log settings. It loads entries from the CONF_NAME configuration and
 * provides lookup, retrieval, removal and listing. Each of these passes the fixed type
 * "LogSetting" to the generic parent and casts the results to the log-setting types.
 */
package com.pelvonia.asteria.flowengine2.log;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionFactory;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.logsetting.LogSettingEntry;

import java.io.IOException;

public class LogConnectionManager extends ConnectionManager {

    public static final String CONF_NAME = "FLOW_CONF_CONNECTIONS_LOGCONNECTION_XCONF";

    /**
     * Engine-wide lock, fetched once per instance and passed to initializeConnections on every
     * init call.
     */
    private final Object _mutex = FlowEngine.getLock();

    public LogConnectionManager() throws ResourceNotFoundException {
        super(null, getDefaultConnectionFactory(), CONF_NAME);
    }

    public LogConnectionManager(ConnectionFactory factory)
            throws ResourceNotFoundException {
        super(null, factory, CONF_NAME);
    }

    public void init() throws ResourceNotFoundException {
        super.initializeConnections(_mutex);
    }

    /**
     * The pool parameters are ignored; this overload behaves exactly like init().
     */
    public void init(int poolLifeTime, int poolSize, int poolObserve)
            throws ResourceNotFoundException {
        init();
    }

    public LogSettingEntry getEntry(String name) {
        // Casts the parent's entry to LogSettingEntry; every lookup here is confined to the
        // "LogSetting" type.
        return (LogSettingEntry) super.getEntry("LogSetting", name);
    }

    public LogSetting getConnection(String name) throws ConnectionException {
        return (LogSetting)super.getConnection("LogSetting", name);
    }

    public boolean removeConnectionEntry(String name) throws IOException {
        return super.removeConnectionEntry("LogSetting", name);
    }

    /**
     * Copies the parent's entries into a typed array of the same length, casting each one. An
     * empty list gives an empty array. An entry of another class would raise ClassCastException.
     */
    public LogSettingEntry[] getConnectionList() {
        ConnectionEntry[] list =
                super.getConnectionList("LogSetting");
        LogSettingEntry[] ret = new LogSettingEntry[list.length];
        int index = 0;
        for (ConnectionEntry entry : list) {
            ret[index] = (LogSettingEntry) entry;
            index++;
        }
        return ret;
    }
}
