package com.pelvonia.asteria.flowmetrics.framework;

import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowmetrics.FlowMetricsConstants;
import com.pelvonia.asteria.flowmetrics.rdb.TableManager;
import com.pelvonia.asteria.framework.AccepterManager;

/**
 * Test peer: the flow metrics accepter below its licence check. As FlowMetricsAccepter does past
 * that check, it creates the store's tables through the connection entry of parameter
 * CONNECTION_NAME (warp_metrics), then hands the queued runs to the FlowMetricsWorkers.
 */
public class MetricsAccepter extends FlowMetricsAccepter {
	public static void initializeStatic(AccepterManager manager) throws Exception {
		ConnectionManager connections = GeneralConnectionManager.getInstance().getSystemConnectionManager();
		RDBConnection con = (RDBConnection) connections.getConnection("RDBConnection",
				manager.getParameter().getString("CONNECTION_NAME", FlowMetricsConstants.DEFAULT_FLOWMETRICS_CONNECTION_NAME));
		try {
			RDBConnectionEntry entry = (RDBConnectionEntry) con.getEntry();
			new TableManager(entry.getURL(), entry.getUserName(), entry.getPassword()).create();
		} finally {
			connections.putConnection(con);
		}
	}
}
