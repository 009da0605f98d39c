/*
 * Pairs a run's status with its value. The executor checks only isSuccess(), so both FAILURE and
 * SKIP end a run without calling runOnMainThread().
 */
package com.pelvonia.asteria.monitor.task;

/**
 * taskのcall()関数の戻り値。<br>
 * status :<br>
 * <ul>
 *   <li>SUCCESS : 正常に処理されている</li>
 *   <li>FAILURE : 途中でエラーが発生している</li>
 *   <li>SKIP : 処理がなく、次回に実行を持ち越す場合</li>
 * </ul>
 */
public class TaskResult<T> {

	public enum RESULT_STATUS {
		SUCCESS, FAILURE, SKIP
	}

	private RESULT_STATUS _status;

	private T _result;

	public TaskResult(RESULT_STATUS status, T result) {
		this._status = status;
		this._result = result;
	}

	public boolean isSuccess() {
		return _status == RESULT_STATUS.SUCCESS;
	}

	public boolean isFailure() {
		return _status == RESULT_STATUS.FAILURE;
	}

	public boolean isSkip() {
		return _status == RESULT_STATUS.SKIP;
	}

	public T getResult() {
		return _result;
	}
}
