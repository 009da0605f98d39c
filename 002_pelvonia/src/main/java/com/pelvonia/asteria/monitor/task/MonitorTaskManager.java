/*
 * Holds one executor per registered task and ticks them in registration order from executeAll().
 * Each executor is initialized as it is added, and term() shuts them all down.
 */
package com.pelvonia.asteria.monitor.task;

import com.pelvonia.asteria.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * MonitorTaskを登録し、実行するクラス
 */
public class MonitorTaskManager {
	private Logger _logger;

	private List<MonitorTaskExecutor<?>> _executorList = new ArrayList<>();

	public MonitorTaskManager(Logger logger) {
		_logger = logger;
	}

	public <T> void addTask(MonitorTask<T> task, long interval, long initialDelay) {
		MonitorTaskExecutor<T> executor = new MonitorTaskExecutor<>(task, interval, initialDelay, _logger);
		executor.init();
		_executorList.add(executor);
	}

	/**
	 * With no delay given, the first run comes after a full interval.
	 */
	public <T> void addTask(MonitorTask<T> task, long interval) {
		addTask(task, interval, interval);
	}

	public void executeAll() {
		for (MonitorTaskExecutor<?> executor : _executorList) {
			executor.execute();
		}
	}

	public void term() {
		for (MonitorTaskExecutor<?> executor : _executorList) {
			executor.term();
		}
	}
}
