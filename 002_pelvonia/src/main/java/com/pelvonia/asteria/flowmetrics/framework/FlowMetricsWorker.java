/*
 * Stores queued flow metrics in the database. initializeStatic reads the enable flag and mirrors
 * it onto the request queue. When enabled, it checks that the named RDB connection exists and
 * builds shared static parts: a logger, a logs table that writes through a StatementManager with a
 * ten-hour lifetime, and a recovery service. run inserts each record and passes it to recovery
 * when the insert reports failure. Because the state is static, every worker instance shares one
 * table and one connection.
 */
package com.pelvonia.asteria.flowmetrics.framework;

import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.flowmetrics.FlowMetricsConstants;
import com.pelvonia.asteria.flowmetrics.conf.FlowMetricsXconf;
import com.pelvonia.asteria.flowmetrics.connection.AsteriaConnectionProvider;
import com.pelvonia.asteria.flowmetrics.connection.ConnectionProvider;
import com.pelvonia.asteria.flowmetrics.connection.StatementManager;
import com.pelvonia.asteria.flowmetrics.model.FlowMetrics;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsLogsTable;
import com.pelvonia.asteria.flowmetrics.resource.FlowMetricsInfo;
import com.pelvonia.asteria.flowmetrics.storage.RecoveryService;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.framework.Worker;
import com.pelvonia.asteria.framework.WorkerManager;
import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.LoggerWithResource;

/**
 * Worker for storing flow metrics data into database
 */
public class FlowMetricsWorker extends Worker {

    private static final String PARAM_CONNECTION_NAME = "CONNECTION_NAME";

    private static ILogger _logger = null;

    /**
     * Overwritten at initialization. When it is false, _table, _logger and _recoveryService stay
     * null, so run must return before using them.
     */
    private static boolean _enable = true;

    private static FlowMetricsLogsTable _table;

    private static RecoveryService _recoveryService;

    public static void initializeStatic(WorkerManager manager) throws Exception {
        _enable = new FlowMetricsXconf().getWorkerEnable();
        // Disabling the queue makes producers drop records instead of queuing work that would
        // never be stored.
        FlowMetricsRequestQueue.getInstance().setEnable(_enable);
        if (_enable) {
            String connectionName = manager.getParameter().getString(PARAM_CONNECTION_NAME,
                    FlowMetricsConstants.DEFAULT_FLOWMETRICS_CONNECTION_NAME);
            GeneralConnectionManager connectionManager = GeneralConnectionManager.getInstance();
            if (connectionManager == null) {
                throw new IllegalStateException("ConnectionManager is not initialized.");
            }
            if (!connectionManager.getSystemConnectionManager().exists("RDBConnection",
                    connectionName)) {
                throw new IllegalArgumentException(
                        "connection entry is not found. :" + connectionName);
            }
            // Borrows from the system connection manager under the same name the accepter checked.
            ConnectionProvider connectionProvider = new AsteriaConnectionProvider(
                    connectionManager.getSystemConnectionManager(), connectionName);
            _logger = new LoggerWithResource("com.pelvonia.asteria.metrics.FlowMetricsService",
                    FlowMetricsInfo.getInstance());
            // The ten-hour lifetime keeps the statement and connection across runs, renewing them
            // only when they are more than ten hours old.
            _table = new FlowMetricsLogsTable(
                    new StatementManager(connectionProvider, StatementManager.TEN_HOURS), _logger);
            _recoveryService = new RecoveryService(_logger);
        }
    }

    @Override
    public void initialize() throws Exception {
        // No initialization
    }

    @Override
    public void stopRequest() {
        // No stop implementation
    }

    @Override
    public void run(WorkInfo winfo) {
        if (!_enable) {
            return;
        }
        FlowMetricsWorkInfo info = (FlowMetricsWorkInfo) winfo;
        FlowMetrics metrics = info.getFlowMetrics();
        if (metrics == null) {
            _logger.error(2002, "FlowMetrics is null.");
            return;
        }
        long start = System.currentTimeMillis();
        // A false result means the insert did not succeed, so the record goes to recovery storage
        // instead of being lost.
        if (!_table.insert(metrics)) {
            _recoveryService.append(metrics);
        }
        // Message 2 logs the flow name, the request id and the elapsed milliseconds, even when the
        // record fell back to recovery.
        _logger.info(2, metrics.getFlowName(),
                metrics.getRequestId(), System.currentTimeMillis() - start);
    }

    /**
     * The null check covers a disabled startup, where no table is ever created.
     */
    public static void terminateStatic(WorkerManager wman) {
        if (_table != null) {
            _table.term();
        }
    }
}
