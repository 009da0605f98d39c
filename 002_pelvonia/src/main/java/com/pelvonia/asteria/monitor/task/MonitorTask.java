/*
 * Base class for periodic work. MonitorTaskExecutor runs call() on its worker thread and passes
 * the value of a SUCCESS result to runOnMainThread() on the thread that drives it. init() and
 * term() bracket the executor's life.
 */
package com.pelvonia.asteria.monitor.task;

import com.pelvonia.asteria.log.Logger;

import java.util.concurrent.Callable;

/**
 * Task処理を非同期に処理し、結果をメインスレッドで処理するためのクラス。<br>
 * call()は指定した間隔で実行<br>
 * runOnMainThread()はtask処理が終了した時（call()の戻り値のisSuccess()がtrueの時）に<br>
 * call()で返したTaskResultの結果値を引数に処理される<br>
 */
public class MonitorTask<T> implements Callable<TaskResult<T>> {
	private Logger _logger;

	public MonitorTask() {
	}

	/**
	 * The default result is SUCCESS with a null value, so a task that does not override this ends
	 * each run with runOnMainThread(null).
	 */
	@Override
	public TaskResult<T> call() throws Exception {
		return new TaskResult<T>(TaskResult.RESULT_STATUS.SUCCESS, null);
	}

	public void runOnMainThread(T result) throws Exception {
		;
	}

	public void init() {
	}

	public void term() {
	}

	/**
	 * MonitorTaskExecutor sets this in its constructor, before init() runs, so getLogger() is
	 * usable from init() onward.
	 */
	public final void setLogger(Logger logger) {
		_logger = logger;
	}

	public final Logger getLogger() {
		return _logger;
	}
}
