/*
 * A notification event that holds the ProcessManager it concerns. ProcessManager fires it through
 * its processes manager at the stop-start step, before asking its accepters to stop.
 */
package com.pelvonia.asteria.framework;

/**
 * ProcessManagerの停止処理を開始する際に送信される通知イベントです.<br>
 */
public class ProcessTerminateStopRequestEvent implements IEvent {

	/**
	 * 対象のProcessManagerです.
	 */
	private ProcessManager _pman;

	/**
	 * コンストラクタです.
	 *
	 * @param	pman	対象のProcessManager
	 */
	ProcessTerminateStopRequestEvent(ProcessManager pman) {
		_pman= pman;
	}

	/**
	 * 対象のProcessManagerを返します.
	 *
	 * @return	対象のProcessManager
	 */
	public ProcessManager getTargetProcessManager() {
		return _pman;
	}

	/**
	 * 表現を文字列で返します.
	 *
	 * @return	表現
	 */
	@Override
	public String toString() {
		return "ProcessTerminateStopRequestEvent{target=" + _pman.getID() + "}";
	}

}
