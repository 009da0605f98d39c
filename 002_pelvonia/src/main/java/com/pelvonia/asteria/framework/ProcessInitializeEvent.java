package com.pelvonia.asteria.framework;

/**
 * ProcessManagerの初期化時に送信される通知イベントです.<br>
 */
public class ProcessInitializeEvent implements IEvent {

	/**
	 * 対象のProcessManagerです.
	 */
	private ProcessManager _pman;

	/**
	 * コンストラクタです.
	 *
	 * @param	pman	対象のProcessManager
	 */
	ProcessInitializeEvent(ProcessManager pman) {
		// Holds the manager by reference; toString needs it to be non-null.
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
		// Fired from the STATUS_START step, before the external manager's initialize is called.
		return "ProcessInitializeEvent{target=" + _pman.getID() + "}";
	}

}
