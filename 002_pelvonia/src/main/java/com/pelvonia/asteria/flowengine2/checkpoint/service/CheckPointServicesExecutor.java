/*
 * Runs the checkpoint services concurrently, each on its own thread from a fixed pool. The logger,
 * server identity and connection details are held here and pushed into every started service only
 * inside execute. Both setters must therefore run before execute, or the services receive nulls.
 * skipWork and stopRequest reach the services directly, and term shuts the pool down in two
 * stages.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.service;

import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.flowengine2.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CheckPointServicesExecutor {
	private ExecutorService _executorService = null;

	private final int SHUTDOWN_TERMINATE_LIMIT = 1;
	private final int SHUTDOWN_NOW_TERMINATE_LIMIT = 30;

	private Logger _logger = null;
	private CheckPointServices _services = null;

	private ConnectionManager _connectionManager = null;
	private String _connectionName = null;

	private String _serverId = null;
	private String _serverName = null;
	private String _serverVersion = null;

	public CheckPointServicesExecutor(CheckPointServices services, Logger logger) {
		_logger = logger;
		_services = services;
	}

	public void setConnectionInformation(ConnectionManager connectionManager,
			String connectionName) {
		_connectionManager = connectionManager;
		_connectionName = connectionName;
	}

	public void setServerInformation(String id, String name, String version) {
		_serverId = id;
		_serverName = name;
		_serverVersion = version;
	}

	/**
	 * The pool is sized to the full service count even in emergency mode. In that mode only
	 * services whose canEmergencyExecute returns true are configured and submitted, so some
	 * threads may stay unused.
	 */
	public void execute(boolean emergency) {
		int count = _services.count();
		_executorService = Executors.newFixedThreadPool(count);
		for (int no = 0; no < count; no++) {
			CheckPointService service = _services.getService(no);
			if (!emergency || service.canEmergencyExecute()) {
				service.setLogger(_logger);
				service.setServerId(_serverId);
				service.setServerName(_serverName);
				service.setServerVersion(_serverVersion);
				service.setConnectionInformation(_connectionManager, _connectionName);
				_executorService.execute(service);
			}
		}
	}

	/**
	 * Only services that cannot run in emergency mode are told to skip work; emergency-capable
	 * services keep working.
	 */
	public void skipWork(boolean skip) {
		int count = _services.count();
		for (int no = 0; no < count; no++) {
			CheckPointService service = _services.getService(no);
			if (!service.canEmergencyExecute()) {
				service.skipWork(skip);
			}
		}
	}

	/**
	 * Every service is signalled, including ones that execute never submitted.
	 */
	public void stopRequest() {
		int count = _services.count();
		for (int no = 0; no < count; no++) {
			CheckPointService service = _services.getService(no);
			service.stopRequest();
		}
	}

	/**
	 * Does nothing if execute was never called. Otherwise it lets running services finish for up
	 * to 1 second, then interrupts them and waits up to 30 more seconds. It logs a distinct
	 * message code for each outcome.
	 */
	public void term() {
		if (_executorService != null) {
			_executorService.shutdown();

			try {
				if (!_executorService.awaitTermination(
						SHUTDOWN_TERMINATE_LIMIT, TimeUnit.SECONDS)) {

					_executorService.shutdownNow();

					if (!_executorService.awaitTermination(
							SHUTDOWN_NOW_TERMINATE_LIMIT, TimeUnit.SECONDS)) {
						_logger.info(522);
					} else {
						_logger.info(523);
					}
				} else {
					_logger.info(524);
				}
			} catch (InterruptedException ie) {
				_executorService.shutdownNow();
				_logger.info(525, ie);
			}
		}
	}
}
