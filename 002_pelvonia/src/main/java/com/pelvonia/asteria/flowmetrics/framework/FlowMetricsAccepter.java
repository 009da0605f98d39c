/*
 * Starts up and feeds the flow metrics intake. initializeStatic first checks the license. Below
 * the required level, it switches the worker off in the settings, writes them and stops. Otherwise
 * it resolves the connection name, requires a matching RDB entry in the system connection manager,
 * and creates the tables if the worker is enabled. accept then takes each item from the shared
 * request queue's waitQueue and hands it to the framework as WorkInfo.
 */
package com.pelvonia.asteria.flowmetrics.framework;

import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowmetrics.FlowMetricsConstants;
import com.pelvonia.asteria.flowmetrics.conf.FlowMetricsXconf;
import com.pelvonia.asteria.flowmetrics.rdb.TableManager;
import com.pelvonia.asteria.framework.Accepter;
import com.pelvonia.asteria.framework.AccepterManager;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.license.LicenseUtil;

/**
 * 실행정보 처리 역할을 지원하는 FlowMetricsAccepter 클래스.
 */
public class FlowMetricsAccepter extends Accepter {

    private static final String PARAM_CONNECTION_NAME = "CONNECTION_NAME";

    public static void initializeStatic(AccepterManager manager) throws Exception {
        if (!LicenseUtil.hasLicenseAboveStandard()) {
            // Standard 등급보다 상위 라이센스가 아닐때는 테이블 생성하지 않고 비활성 상태로 설정
            FlowMetricsXconf fsxconf = new FlowMetricsXconf();
            fsxconf.setWorkerEnable(false);
            fsxconf.write();
            return;
        }
        // The CONNECTION_NAME parameter wins over the default name. A missing entry fails startup
        // with an exception instead of running disabled.
        String connectionName = manager.getParameter().getString(PARAM_CONNECTION_NAME,
                FlowMetricsConstants.DEFAULT_FLOWMETRICS_CONNECTION_NAME);
        GeneralConnectionManager connectionManager = GeneralConnectionManager.getInstance();
        if (connectionManager == null) {
            throw new IllegalStateException("ConnectionManager is not initialized.");
        }
        if (!connectionManager.getSystemConnectionManager().exists("RDBConnection",
                connectionName)) {
            throw new IllegalArgumentException("connection entry is not found. :" + connectionName);
        }
        // The settings are read again here. Because the license branch returned earlier, a
        // disabled worker never touches the database.
        boolean workerEnable = new FlowMetricsXconf().getWorkerEnable();
        if (workerEnable) {
            RDBConnection rcon = (RDBConnection) connectionManager.getSystemConnectionManager()
                    .getConnection("RDBConnection", connectionName);
            createTables(rcon);
        }
    }

    /**
     * TableManager gets its own URL, user name and password from the connection entry. Any failure
     * is printed and rethrown, so startup fails.
     */
    private static void createTables(RDBConnection rcon) throws Exception {
        try {
            RDBConnectionEntry entry = (RDBConnectionEntry) rcon.getEntry();
            TableManager tmgr = new TableManager(entry.getURL(), entry.getUserName(),
                    entry.getPassword());
            tmgr.create();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void initialize() {
        // No initialization
    }

    @Override
    public WorkInfo accept() {
        FlowMetricsRequestQueue queue = FlowMetricsRequestQueue.getInstance();
        // The cast relies on the queue holding WorkInfo items; producers add FlowMetricsWorkInfo
        // through addWorkInfo.
        return (WorkInfo) queue.waitQueue();
    }

    @Override
    public void stopRequest() {
        getThread().interrupt();
    }
}
