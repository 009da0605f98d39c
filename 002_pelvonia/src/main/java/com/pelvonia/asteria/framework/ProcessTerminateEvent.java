package com.pelvonia.asteria.framework;

/**
 * ProcessManagerの停止処理が完了した際に送信される通知イベントです.<br>
 */
public class ProcessTerminateEvent implements IEvent {

	/**
	 * 対象のProcessManagerです.
	 */
	private ProcessManager _pman;

	/**
	 * コンストラクタです.
	 *
	 * @param	pman	対象のProcessManager
	 */
	ProcessTerminateEvent(ProcessManager pman) {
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
		// Fired after the status is already DONE, before the queue, external manager and
		// statistics shut down.
		return "ProcessTerminateEvent{target=" + _pman.getID() + "}";
	}

}
