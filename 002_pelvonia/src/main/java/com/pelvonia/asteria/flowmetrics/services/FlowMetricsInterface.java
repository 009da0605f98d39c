/*
 * Runs flow-metrics housekeeping against the "warp_metrics" RDB connection entry. maintenance
 * loads leftover recovery files into the logs table, builds hourly summaries from logs older than
 * a boundary day, deletes those logs, deletes old summaries and stores the newest boundary in
 * configuration. summarize and purge run only the summary step or the summary-deletion step. All
 * three return early through doSkip when the worker is disabled or its configuration is
 * unreadable. Each SQL step commits its own work, and the borrowed connection is returned to the
 * system connection manager in a finally block.
 */
package com.pelvonia.asteria.flowmetrics.services;

import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.connection.GeneralConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.schedule.ExternalSchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.flowmetrics.conf.FlowMetricsXconf;
import com.pelvonia.asteria.flowmetrics.connection.AsteriaConnectionProvider;
import com.pelvonia.asteria.flowmetrics.connection.ConnectionProvider;
import com.pelvonia.asteria.flowmetrics.connection.StatementManager;
import com.pelvonia.asteria.flowmetrics.model.FlowMetrics;
import com.pelvonia.asteria.flowmetrics.model.FlowMetricsSummary;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsLogsTable;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryBuilder;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryBuilderFromLogs;
import com.pelvonia.asteria.flowmetrics.rdb.FlowMetricsSummaryTable;
import com.pelvonia.asteria.flowmetrics.resource.FlowMetricsInfo;
import com.pelvonia.asteria.flowmetrics.storage.RecoveryService;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.LoggerWithResource;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 保守処理実行のFlowMetricsインターフェース
 *
 */
public class FlowMetricsInterface {

	/**
	 * 処理を実行します.
	 *
	 */
	public static void maintenance(FlowMetricsMaintenanceRequest request) {
        // When the license is not above standard, the registered schedule is removed and its id
        // cleared in configuration. Scheduler and configuration errors are ignored, and the method
        // returns without doing any maintenance.
        if(!LicenseUtil.hasLicenseAboveStandard()) {
            try {
                FlowMetricsXconf fsxconf = new FlowMetricsXconf();
                String scheduleId = fsxconf.getScheduleId();
                if (!StringUtil.isEmpty(scheduleId)) {
                    ExternalSchedulerClient client = new ExternalSchedulerClient();
                    try {
                        client.remove(scheduleId);
                        // The id is cleared and written only after remove succeeds, so a
                        // SchedulerException leaves the stored id in place.
                        fsxconf.setScheduleId("");
                        fsxconf.write();
                    }
                    catch (SchedulerException e) {
                        //nop
                    }
                }
            }
            catch (ConfigurationException e) {
                //nop
            }

            return;
        }

		if (doSkip()) {
			return;
		}

		// maintenance, summarize and purge all repeat this check and the connection-entry check
		// that follows it.
		GeneralConnectionManager connectionManager = GeneralConnectionManager.getInstance();
		if (connectionManager == null) {
			throw new IllegalStateException("ConnectionManager is not initialized.");
		}
		// Because this is an IllegalArgumentException, the maintenance endpoint reports it as HTTP
		// 500.
		if (!connectionManager.getSystemConnectionManager().exists("RDBConnection", "warp_metrics")) {
			throw new IllegalArgumentException("connection entry is not found. :warp_metrics");
		}

		ILogger logger = new LoggerWithResource("com.pelvonia.asteria.metrics.FlowMetricsService", FlowMetricsInfo.getInstance());
		logger.info(3);
		// Timing starts after the checks, so the elapsed value logged at the end covers recovery,
		// summarizing and purging.
		long start = System.currentTimeMillis();
		try {
			ConnectionProvider connectionProvider = new AsteriaConnectionProvider(connectionManager.getSystemConnectionManager(), "warp_metrics");
			FlowMetricsLogsTable table = new FlowMetricsLogsTable(new StatementManager(connectionProvider, 10 * 60 * 60 * 1000), logger);

			//メトリクス復旧処理
			try {
				// term runs in the finally block even if loading a recovery file throws;
				// procRecovery also calls term in its own finally.
				procRecovery(new RecoveryService(), table);
			}
            finally {
				table.term();
			}

            // The pooled connection is borrowed only after recovery has finished, and it is
            // returned in the finally block whatever happens.
            RDBConnection rcon = (RDBConnection)connectionManager.getSystemConnectionManager().getConnection("RDBConnection", "warp_metrics");
            try {
            	Connection con = rcon.getConnection();

                // Example: with a retention period of 7, the boundary is 6 days before today, so
                // logs before the start of that day are summarized; with 0, the boundary is
                // tomorrow.
                LocalDate boundaryDate = LocalDate.now().minusDays(request.getRetentionPeriod()).plusDays(1);

                // 集計処理
        		procSummarize(con, boundaryDate);

        		//サマリ削除処理
        		procSummaryPurge(con, request.getRetentionPeriodForPurge());

        		// 集計済みデータ削除範囲更新
        		try {
        			FlowMetricsXconf conf = new FlowMetricsXconf();
        			// The stored boundary only moves forward: an earlier or equal date is not
        			// written, and configuration failures are ignored.
        			if (conf.getLastBoundaryDate() == null || boundaryDate.isAfter(conf.getLastBoundaryDate())) {
        				conf.setLastBoundaryDate(boundaryDate);
        				conf.write();
        			}
        		}
        		catch (Exception ignore) {
        			//nop
        		}
            }
            finally {
            	connectionManager.getSystemConnectionManager().putConnection(rcon);
            }
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error(2002, e);
		}
		logger.info(4, System.currentTimeMillis() - start);
	}

	/**
	 * Returns true when the worker is disabled or when the configuration cannot be read, so
	 * unreadable configuration also stops processing.
	 */
	private static boolean doSkip() {
		try {
			FlowMetricsXconf conf = new FlowMetricsXconf();
			if (!conf.getWorkerEnable()) {
				return true;
			}

		} catch (ConfigurationException e) {
			//nop
			return true;
		}
        return false;
	}

	/**
	 * 最後のリカバリファイル以外のファイルからリカバリ処理を実施します.
	 *
	 * @param service
	 *            対象ファイル取得対象Service
	 * @param table
	 *            出力先RDBTable
	 */
	protected static void procRecovery(RecoveryService service, FlowMetricsLogsTable table) {
		// A null or empty list means there is nothing to recover.
		List<File> files = service.listRecoveryFiles();

		if (files == null) {
			return;
		}

		if (files.size() <= 0) {
			return;
		}

		// Only the file whose name equals the formatted recovery name is excluded, leaving it for
		// a later run.
		final String todayFileName = service.formattedFileName("recovery-%10s.jsonl");
        List<File> filterdList = files.stream().filter( f -> {return !f.getName().equals(todayFileName);}).collect(Collectors.toList());
		try {

			for ( File file : filterdList ) {
				// Each file is inserted before it is deleted. An insert failure stops the loop and
				// keeps that file and the rest, and an ignored delete failure leaves the file in
				// place for the next run.
				List<FlowMetrics> metricsList = service.load( file );
				table.insertAll( metricsList );
				try {
					service.deleteRecoveryFile(file);
				}
				catch (IOException ignore) {
					// do nothing;
				}
			}
		}
		finally {
			table.term();
		}
	}

	/**
	 * サマリ集計を実行します.
	 *
	 * @param request
	 * @throws Exception
	 */
	public static void summarize(FlowMetricsSummarizeRequest request) throws Exception {
		// Unlike maintenance, this method passes failures to its caller; the catch below only
		// rethrows them.
		if (doSkip()) {
			return;
		}

		GeneralConnectionManager connectionManager = GeneralConnectionManager.getInstance();
		if (connectionManager == null) {
			throw new IllegalStateException("ConnectionManager is not initialized.");
		}
		if (!connectionManager.getSystemConnectionManager().exists("RDBConnection", "warp_metrics")) {
			throw new IllegalArgumentException("connection entry is not found. :warp_metrics");
		}

		try {
	        RDBConnection rcon = (RDBConnection)connectionManager.getSystemConnectionManager().getConnection("RDBConnection", "warp_metrics");
	        try {
	        	Connection con = rcon.getConnection();

	            // Same boundary formula as maintenance: today minus the retention period plus one
	            // day.
	            LocalDate boundaryDate = LocalDate.now().minusDays(request.getRetentionPeriod()).plusDays(1);

	            // 集計処理
	    		procSummarize(con, boundaryDate);
	        }
	        finally {
	        	connectionManager.getSystemConnectionManager().putConnection(rcon);
	        }
        }
		catch( Exception e ) {
			throw e;
		}
	}

	/**
	 * 集計処理
	 *
	 * @param con
	 * @throws SQLException
	 */
	protected static void procSummarize(Connection con, LocalDate boundaryDate) throws SQLException {
        // The summary insert and the log purge are committed by one commit after both succeed. On
        // SQLException a rollback is tried, its own failure is ignored, and the original exception
        // is rethrown.
        try {
    		// 集計サマリ生成
        	makeSummaryData(con, boundaryDate);

    		// 集計済みログ削除
    		FlowMetricsLogsTable.purge(con, boundaryDate);

    		// Exceptions other than SQLException skip both the commit and the rollback.
    		con.commit();
    	}
        catch(SQLException e) {
            try { con.rollback(); } catch(SQLException e1) { /*ignore*/ }
            throw e;
        }
	}

	/**
	 * Builds hourly summaries across all statuses, for a period with a null start that ends at
	 * midnight on the boundary date, and inserts them through FlowMetricsSummaryTable with the
	 * flag false.
	 */
	private static void makeSummaryData(Connection con, LocalDate date) throws SQLException {
		FlowMetricsSummaryBuilder builder = new FlowMetricsSummaryBuilderFromLogs(con);
		builder.setAggregateType(FlowMetricsSummaryBuilder.AggregateType.Hour);
		builder.setStatus(FlowMetricsSummaryBuilder.StatusCondition.ALL);
		builder.setPeriod(null, date.atStartOfDay());

		List<FlowMetricsSummary> list = builder.execute();
		FlowMetricsSummaryTable summaryTable = new FlowMetricsSummaryTable(con);
		summaryTable.insertAll(list, false);
	}

	/**
	 * サマリ削除を実行します.
	 *
	 * @throws Exception
	 */
	public static void purge(FlowMetricsPurgeRequest request) throws Exception {
		// Runs only the summary deletion, with the same skip and connection checks as summarize.
		if (doSkip()) {
			return;
		}

		GeneralConnectionManager connectionManager = GeneralConnectionManager.getInstance();
		if (connectionManager == null) {
			throw new IllegalStateException("ConnectionManager is not initialized.");
		}
		if (!connectionManager.getSystemConnectionManager().exists("RDBConnection", "warp_metrics")) {
			throw new IllegalArgumentException("connection entry is not found. :warp_metrics");
		}

		try {
	        RDBConnection rcon = (RDBConnection)connectionManager.getSystemConnectionManager().getConnection("RDBConnection", "warp_metrics");
	        try {
	        	Connection con = rcon.getConnection();

	        	//サマリ削除処理
	    		procSummaryPurge(con, request.getRetentionPeriod());
	        }
	        finally {
	        	connectionManager.getSystemConnectionManager().putConnection(rcon);
	        }
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * サマリ削除処理
	 *
	 * @param con
	 * @throws SQLException
	 */
	protected static void procSummaryPurge(Connection con, int retentionPeriod) throws SQLException {
        try {
            // Example: a retention period of 30 gives a boundary 29 days before today, which is
            // passed to FlowMetricsSummaryTable.purge.
            LocalDate boundaryDate = LocalDate.now().minusDays(retentionPeriod).plusDays(1);

        	// サマリ削除
        	FlowMetricsSummaryTable.purge(con, boundaryDate);

    		// Commits the deletion; a SQLException is rolled back as in procSummarize and then
    		// rethrown.
    		con.commit();
    	}
        catch(SQLException e) {
            try { con.rollback(); } catch(SQLException e1) { /*ignore*/ }
            throw e;
        }
	}

}
