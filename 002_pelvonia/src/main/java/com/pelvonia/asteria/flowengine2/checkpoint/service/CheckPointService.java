/*
 * Runs a background service loop on its own thread. run calls init once, then repeatedly retries a
 * pending shutdown, calls work unless skipped, and sleeps for the interval, until stop clears the
 * alive flag; term runs at the end. Subclasses steer the loop through skipWork and callShutdown.
 * Database work is wrapped in RdbAction objects passed to invokeRdbAction, which borrows a pooled
 * RDBConnection, rolls it back, returns it to the pool and retries on failure.
 * setConnectionInformation must be called before any database helper, and run and the debug
 * helpers use the logger given to setLogger.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.service;

import com.pelvonia.asteria.connection.Connection;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.RDBConnection;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilder;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.CheckPointSqlBuilderFactory;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilder;
import com.pelvonia.asteria.flowengine2.checkpoint.sql.ServerSqlBuilderFactory;
import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.monitor.Control;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public abstract class CheckPointService implements Runnable {
	public enum SERVICE_LEVEL {
		EMERGENCY,
		NORMAL
	}

	private String _name = null;
	/**
	 * Milliseconds passed to Thread.sleep between passes; the default 1000 is one second.
	 */
	private int _interval = 1000;
	private Map<String, String> _properties = null;
	/**
	 * Volatile so a stopRequest made from another thread is seen by the loop in run.
	 */
	private volatile boolean _alive = true;
	/**
	 * Starts true, so work is not called until a subclass calls skipWork(false), typically from
	 * init.
	 */
	private boolean _skipWork = true;
	/**
	 * Set by callShutdown; each later loop pass retries abortServer until it returns true.
	 */
	private boolean _callShutdown = false;
	private String _serverId = null;
	private String _serverName = null;
	private String _serverVersion = null;

	protected Logger _logger = null;

	private ConnectionManager _connectionManager = null;
	private String _connectionName = null;
	private ServerSqlBuilder _serverSqlBuilder = null;
	private CheckPointSqlBuilder _checkPointSqlBuilder = null;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static ThreadLocal<DateFormat> _localDateFormat = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	public CheckPointService(String name) {
		setName(name);
	}

	public void setName(String value) {
		_name = value;
	}

	public String getName() {
		return _name;
	}

	public void setInterval(int value) {
		_interval = value;
	}

	public int getInterval() {
		return _interval;
	}

	public void setProperties(Map<String, String> properties) {
		_properties = properties;
	}

	/**
	 * Returns the value of the first key ending with the suffix, so ".monitor.timeout" matches
	 * "heartbeat.monitor.timeout"; if several keys match, the map's iteration order decides, and
	 * null is returned when no properties are set or none match.
	 */
	protected String getProperty(String suffix) {
		if (_properties != null) {
			for (String key : _properties.keySet()) {
				if (key.endsWith(suffix)) {
					return _properties.get(key);
				}
			}
		}
		return null;
	}

	public void setLogger(Logger logger) {
		_logger = logger;
	}

	public void setServerId(String serverId) {
		_serverId = serverId;
	}

	public String getServerId() {
		return _serverId;
	}

	public void setServerName(String name) {
		_serverName = name;
	}

	public String getServerName() {
		return _serverName;
	}

	public void setServerVersion(String version) {
		_serverVersion = version;
	}

	public String getServerVersion() {
		return _serverVersion;
	}

	//일반서비스는 긴급 실행 불가.
	public SERVICE_LEVEL getServiceLevel() {
		return SERVICE_LEVEL.NORMAL;
	}

	/**
	 * True only when a subclass overrides getServiceLevel to return EMERGENCY.
	 */
	public boolean canEmergencyExecute() {
		return getServiceLevel() == SERVICE_LEVEL.EMERGENCY;
	}

	@Override
	public void run() {
		// If init throws, the error is logged and both the loop and term are skipped.
		try {
			init();
		} catch (Exception e) {
			_logger.error(2718, _name, e);
			return;
		}

		try {
			while (_alive) {
				// The shutdown retry comes before the skip check, so it still runs while work is
				// being skipped.
				if (_callShutdown) {
					if (abortServer(_logger)) {
						_callShutdown = false;
					}
				}

				try {
					try {
						// Exceptions from work are logged as warnings and the loop carries on, so
						// one failed pass does not end the service.
						if (!_skipWork) {
							work();
						}
					} catch (Exception e) {
						_logger.warn(1503, _name, e);
					}

					// Skips the sleep when work has just stopped the service, so the loop ends
					// without waiting a full interval.
					if (_alive) {
						Thread.sleep(_interval);
					}
				} catch (InterruptedException e) {
					// An interrupt during the sleep ends the loop instead of being ignored.
					stop();
				}
			}
		} finally {
			try {
				// term runs however the loop is left, including when an unchecked exception
				// escapes it.
				term();
			} catch (Exception e) {
				//term失敗時はログを残して終了する
				_logger.error(2719, _name, e);
				return;
			}
		}
	}

	protected void stop() {
		_alive = false;
	}

	/**
	 * Returns false and stops the service if interrupted, so callers can drop a long wait and
	 * unwind.
	 */
	protected boolean inWorkWait(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			stop();
			return false;
		}

		return true;
	}

	protected void init() throws Exception {
	}

	public abstract <E> void work() throws Exception;

	public void stopRequest() {
		stop();
	}

	protected void term() throws Exception {
	}

	public void setConnectionInformation(ConnectionManager connectionManager, String connectionName) {
		_connectionManager = connectionManager;
		_connectionName = connectionName;
	}

	protected RDBConnection getRdbConnection() throws ConnectionException {
		return (RDBConnection)_connectionManager.getConnection("RDBConnection", _connectionName);
	}

	protected void putRdbConnection(Connection connection) {
		_connectionManager.putConnection(connection);
	}

	/**
	 * Builds the builder once from the metadata of a borrowed connection, which is released
	 * afterwards, and reuses the cached instance on later calls.
	 */
	protected ServerSqlBuilder getServerSqlBuilder() throws ConnectionException, SQLException {
		if (_serverSqlBuilder == null) {
			RDBConnection rdbConnection = getRdbConnection();
			try {
				_serverSqlBuilder = ServerSqlBuilderFactory.createSqlBuilder(rdbConnection.getConnection().getMetaData());
			} finally {
				rdbConnection.release();
			}
		}
		return _serverSqlBuilder;
	}

	protected CheckPointSqlBuilder getCheckPointSqlBuilder() throws ConnectionException, SQLException {
		if (_checkPointSqlBuilder == null) {
			RDBConnection rdbConnection = getRdbConnection();
			try {
				_checkPointSqlBuilder = CheckPointSqlBuilderFactory.createSqlBuilder(rdbConnection.getConnection().getMetaData());
			} finally {
				rdbConnection.release();
			}
		}
		return _checkPointSqlBuilder;
	}

	protected void skipWork(boolean skip) {
		_skipWork = skip;
	}

	protected void callShutdown() {
		_callShutdown = true;
	}

	/**
	 * Kills every listed request; a failure on one request is logged and the others are still
	 * tried, and the result is what Control.shutdown reports.
	 */
	public static boolean abortServer(Logger logger) {
		RunningStatusManager runningStatusManager = FlowEngine.getRunningStatusManager();

		RequestInfo[] requests = runningStatusManager.listRequest();
		for (RequestInfo request: requests) {
			try {
				runningStatusManager.killFlow(request.getRequestId(), 1);
			} catch (Exception e) {
				logger.error(2720, e);
			}
		}

		return Control.shutdown();
	}

	//ミリ秒の時刻を 'yyyy-MM-dd HH:mm:ss' 形式に変換する
	protected String getDateStringValue(long time) {
		Date date = new Date(time);
		String res = _localDateFormat.get().format(date);
		return res;
	}

	/**
	 * Accepts only when the queue holds at most one entry and its use rate is below 50: size 1
	 * with rate 49 gives true, while size 2 gives false without reading the rate.
	 */
	protected boolean acceptRequestQueue(String queueTypeName) {
		int size = FlowEngine.getRequestQueueManager().getQueueSize(RequestQueue.getRequestQueueType(queueTypeName));
		if (size > 1) {
			return false;
		}
		int rate = FlowEngine.getCheckPointManager().getWorkInfoQueueInfo(
							RequestQueue.getRequestQueueType(queueTypeName)).getUseRate();
		if (rate >= 50) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the first column of the first row returned for this server's id, or null when there is
	 * no row.
	 */
	protected class GetStatusAction implements RdbAction<String> {
		public GetStatusAction() {
		}

		@Override
		public String invoke(RDBConnection rdbConnection) throws SQLException, ConnectionException {
			java.sql.Connection connection = rdbConnection.getConnection();
			PreparedStatement statement = connection.prepareStatement(getServerSqlBuilder().getStatus());
			try {
				statement.setString(1, getServerId());
				ResultSet rs = statement.executeQuery();
				try {
					if (rs.next()) {
						return rs.getString(1);
					}
				} finally {
					rs.close();
				}
			} finally {
				statement.close();
			}
			return null;
		}
	}////GetStatusActionクラス

	/**
	 * A unit of database work run on a borrowed connection; it may run more than once when
	 * invokeRdbAction retries, so it must be repeatable.
	 */
	interface RdbAction<E> {
		E invoke(RDBConnection rdbConnection) throws ConnectionException, SQLException;
	}

	protected void debug(int code, Object arg1, Object arg2) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(code, arg1, arg2);
		}
	}

	protected void debug(int code, Object arg1) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(code, arg1);
		}
	}

	protected void debug(int code) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(code);
		}
	}

	/**
	 * The rollback discards any uncommitted changes before the connection goes back to the pool,
	 * so actions that write must commit themselves. If invoke or the rollback throws, the
	 * connection is closed instead of being returned.
	 */
	private <E> E singleInvokeRdbAction(RdbAction<E> action) throws ConnectionException, SQLException {
		RDBConnection rdbConnection = getRdbConnection();
		try {
			E ret = action.invoke(rdbConnection);

			rdbConnection.getConnection().rollback();

			_connectionManager.putConnection(rdbConnection);
			rdbConnection = null;	//プールへ返却済みなので、finallyでcloseしない
			return ret;
		} finally {
			if (rdbConnection != null) {
				rdbConnection.close();
			}
		}
	}

	protected <E> E invokeRdbAction(RdbAction<E> action) throws ConnectionException, SQLException {
		return invokeRdbAction(action, 2, 0);
	}

	/**
	 * retryCount is the total number of attempts: the first retryCount-1 failures are caught and
	 * followed by a wait, and the last attempt throws. For example, (3, 1000) allows two caught
	 * failures with one-second waits before a third attempt, and any value of 1 or less makes a
	 * single attempt.
	 */
	protected <E> E invokeRdbAction(RdbAction<E> action, int retryCount, int sleep) throws ConnectionException, SQLException {
		int retry = 0;

		int maxRetries = retryCount - 1;
		while (retry < maxRetries) {
			try {
				return singleInvokeRdbAction(action);
			} catch (ConnectionException | SQLException e) {
				if (!inWorkWait(sleep)) {
					// An interrupt during the wait becomes a ConnectionException; inWorkWait has
					// already stopped the service.
					throw new ConnectionException("A RdbAction stoped by InterruptedException in a retry loop for sql call.");
				}
				retry++;
			}
		}

		return singleInvokeRdbAction(action);//Loopでエラーが発生した場合、ここで落ちる
	}
}
