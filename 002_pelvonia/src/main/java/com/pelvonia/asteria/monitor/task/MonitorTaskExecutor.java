/*
 * Drives one MonitorTask on a single daemon worker thread, treating each execute() call as a tick.
 * Every interval ticks it submits call(), then polls the Future for up to 100 ms per tick; on a
 * SUCCESS result it runs runOnMainThread() on the calling thread. At most one call() is in flight
 * at a time. init() must run before execute() or term(), because it creates the service.
 */
package com.pelvonia.asteria.monitor.task;

import com.pelvonia.asteria.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * タスク１つを単体で実行するクラス
 */
public class MonitorTaskExecutor<T> {
	/**
	 * Errors are logged at most once per this window of ten minutes, in milliseconds.
	 */
	private static final long ERROR_LOG_THRESHOLD = TimeUnit.MINUTES.toMillis(10);

	private ExecutorService _service;
	private MonitorTask<T> _task;
	private long _interval = 0;
	private long _count = 0;
	private boolean _isAsyncTaskRunning = false;

	private Future<TaskResult<T>> _future = null;
	private Logger _logger;

	private long _prevLoggedTime = 0;

	public MonitorTaskExecutor(MonitorTask<T> task, long interval, long initialDelay, final Logger logger) {
		_task = task;
		_interval = interval;
		// Starting the counter at interval minus initialDelay puts the first submit after
		// initialDelay ticks: with interval 10 and delay 3 the counter starts at 7 and reaches 10
		// on the third call.
		_count = interval - initialDelay;
		_logger = logger;
		_task.setLogger(_logger);
	}

	public void init() {
		_service = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setName(_task.getClass().getSimpleName());
				// A daemon thread, so a task still running never keeps the JVM alive.
				t.setDaemon(true);
				return t;
			}
		});
		_task.init();
	}

	public void term() {
		// shutdown() lets a call() already submitted run to the end, so the task's term() can
		// overlap a run still on the worker thread.
		_service.shutdown();
		_task.term();
	}

	public void execute() {
		_count++;
		if ((!_isAsyncTaskRunning) && (_count >= _interval)) {
			_count = 0;
			_isAsyncTaskRunning = true;
			_future = _service.submit(_task);
		}
		if (_isAsyncTaskRunning) {
			try {
				// Each tick blocks the caller for up to 100 ms while the run is unfinished. A
				// call() that throws arrives here wrapped in an ExecutionException.
				TaskResult<T> result = _future.get(100, TimeUnit.MILLISECONDS);
				// The count restarts at completion as well as at submit, so the next submit comes
				// interval ticks after the run finishes.
				_count = 0;
				_isAsyncTaskRunning = false;
				if (result.isSuccess()) {
					_task.runOnMainThread(result.getResult());
				}
			} catch (TimeoutException e) {
				//まだ処理中
			} catch (Throwable t) {
				//非同期処理やrunOnMainThreadで発生した例外が漏れてくる
				outputErrorLog(t);
				// _count is not reset on this path, so ticks spent while the failed run was in
				// flight count toward the next submit.
				_isAsyncTaskRunning = false;
			}
		}
	}

	protected void outputErrorLog(final Throwable t) {
		// _prevLoggedTime starts at 0, so the first error is always logged.
		if ((System.currentTimeMillis() - _prevLoggedTime) > ERROR_LOG_THRESHOLD) {
			_logger.fatal(2, t);
			_prevLoggedTime = System.currentTimeMillis();
		}
	}

	protected void outputInfoLog(String message) {
		_logger.info(message);
	}

	protected boolean isDebugEnabled() {
		return _logger.isDebugEnabled();
	}

	protected void outputDebugLog(String message) {
		_logger.debug(message);
	}
}
